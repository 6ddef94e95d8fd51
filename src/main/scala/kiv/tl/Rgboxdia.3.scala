package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.tl.Param._
import kiv.tl.PropSimp.prop_primmlem_pre
import kiv.tl.Seqprogs.prg_asg_sparam
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem}

/**
 * Each lemma is declared before the Tlrule that wraps it. Object vals initialise top to bottom, so
 * a wrapper moved above its lemma would read the field before it is set and get null.
 */
object Rgboxdia {



  /**
   * The program's first step is given in tl-dnf form with tau and blck. On the right, its
   * remainder Phi0 replaces the program inside the box under \X, while Rely, Guar, INV and beta
   * are carried over unchanged.
   */
  private val parsedvalue5080 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] $Phi
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] $Phi))""")
  /**
   * INVp and INVd occur only on the right-hand side. The side parameter built by sparam_invpd from
   * the INV, INVp and INVd pattern variables has to supply them when the lemma is instantiated.
   */
  val rg_box_comp_step_h20 = primr_pmlem("rgbox comp step", parsedvalue5080, sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  /**
   * The test function runs as soon as the rule is tried on a state, and its result is captured
   * here. Only the application is deferred, inside the thunk. Every Tlrule in this object follows
   * the same shape and yields exactly one alternative, tagged with the lemma's name.
   */
  val rg_box_comp_step_h2 = new Tlrule(rg_box_comp_step_h20.primr_hash, rg_box_comp_step_h20.primr_name,
    (state : TLMT) =>  {val rulearg = rg_box_comp_step_h20.primr_testfunc(state);
                   List((rg_box_comp_step_h20.primr_name, () => rg_box_comp_step_h20.primr_appfunc(state, rulearg)))})

  /**
   * Diamond counterpart of the box step lemma, with the extra Run argument carried into the
   * next-state formula.
   */
  private val parsedvalue5081 = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> $Phi
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \> $Phi))""")
  val rg_dia_comp_step_h20 = primr_mlem("rgdia comp step", parsedvalue5081)
  val rg_dia_comp_step_h2 = new Tlrule(rg_dia_comp_step_h20.primr_hash, rg_dia_comp_step_h20.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_comp_step_h20.primr_testfunc(state);
                   List((rg_dia_comp_step_h20.primr_name, () => rg_dia_comp_step_h20.primr_appfunc(state, rulearg)))})

  /**
   * The weak next \W is split into two boxes over the same program. In one the first step is
   * followed by last. In the other it is followed by a strong \X step with Phi0 remaining.
   */
  private val parsedvalue5082 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta] $Phi
           <->    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi
               and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] $Phi""")
  val rg_box_comp_wstep_h0 = primr_mlem("rgbox comp wstep", parsedvalue5082)
  val rg_box_comp_wstep_h = new Tlrule(rg_box_comp_wstep_h0.primr_hash, rg_box_comp_wstep_h0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_comp_wstep_h0.primr_testfunc(state);
                   List((rg_box_comp_wstep_h0.primr_name, () => rg_box_comp_wstep_h0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the wstep split above, with Run kept unchanged in both conjuncts.
   */
  private val parsedvalue5083 = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta \> $Phi
           <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> $Phi
               and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> $Phi""")
  val rg_dia_comp_wstep_h0 = primr_mlem("rgdia comp wstep", parsedvalue5083)
  val rg_dia_comp_wstep_h = new Tlrule(rg_dia_comp_wstep_h0.primr_hash, rg_dia_comp_wstep_h0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_comp_wstep_h0.primr_testfunc(state);
                   List((rg_dia_comp_wstep_h0.primr_name, () => rg_dia_comp_wstep_h0.primr_appfunc(state, rulearg)))})

  /**
   * An assignment takes a single step: tau0 with not blocked and \X last. After that step only \X
   * Phi is left to prove.
   */
  private val parsedvalue5084 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi
             <-> ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  /**
   * Two side parameters are joined by sparam_and. The first is the same invariant triple as in the
   * step lemmas. The second is tau0, built by prg_asg_sparam from the parasg, tau0 and vl2 pattern
   * variables.
   */
  val rg_box_assign0 = primr_pmlem("rgbox assign", parsedvalue5084,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  val rg_box_assign = new Tlrule(rg_box_assign0.primr_hash, rg_box_assign0.primr_name,
    (state : TLMT) =>  {val rulearg = rg_box_assign0.primr_testfunc(state);
                   List((rg_box_assign0.primr_name, () => rg_box_assign0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5085 = Parse.parse_patexpr(
    """\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \> $Phi
          <-> ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  /**
   * Same side parameters as the box assign lemma. The diamond differs only by the Run argument.
   */
  val rg_dia_assign0 = primr_pmlem("rgdia assign", parsedvalue5085,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  val rg_dia_assign = new Tlrule(rg_dia_assign0.primr_hash, rg_dia_assign0.primr_name,
    (state : TLMT) =>  {val rulearg = rg_dia_assign0.primr_testfunc(state);
                   List((rg_dia_assign0.primr_name, () => rg_dia_assign0.primr_appfunc(state, rulearg)))})

  /**
   * Split form of the assign lemma. The guarantee obligation stands alone. The second conjunct
   * repeats Guar and INV -> INVp as hypotheses, so that proving \X Phi can rely on them.
   */
  private val parsedvalue5086 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi
             <->      ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  val rg_box_assign_split0 = primr_pmlem("rgbox assign split", parsedvalue5086,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  val rg_box_assign_split = new Tlrule(rg_box_assign_split0.primr_hash, rg_box_assign_split0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_assign_split0.primr_testfunc(state);
                   List((rg_box_assign_split0.primr_name, () => rg_box_assign_split0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5087 = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \> $Phi
              <->      ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X last and $Guar  and ($INV -> $INVp) and $Rely  and ($INV -> $INVd) -> \X $Phi)""")
  val rg_dia_assign_split0 = primr_pmlem("rgdia assign split", parsedvalue5087,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  val rg_dia_assign_split = new Tlrule(rg_dia_assign_split0.primr_hash, rg_dia_assign_split0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_assign_split0.primr_testfunc(state);
                   List((rg_dia_assign_split0.primr_name, () => rg_dia_assign_split0.primr_appfunc(state, rulearg)))})

  /**
   * Built with prop_primmlem_pre, so the equivalence holds only under last. In a last state the
   * box over the assignment is replaced by true.
   */
  private val parsedvalue5088 = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi <-> true)")
  val rg_box_last_assign0 = prop_primmlem_pre("rgbox last assign", parsedvalue5088)
  val rg_box_last_assign = new Tlrule(rg_box_last_assign0.primr_hash, rg_box_last_assign0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_last_assign0.primr_testfunc(state);
                   List((rg_box_last_assign0.primr_name, () => rg_box_last_assign0.primr_appfunc(state, rulearg)))})

  /**
   * This is an ordinary string literal, so the backslashes of \< and \> are doubled. The
   * triple-quoted patterns take them as written, and copying one style into the other breaks the
   * pattern.
   */
  private val parsedvalue5089 = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \\> $Phi <-> true)")
  val rg_dia_last_assign0 = prop_primmlem_pre("rgdia last assign", parsedvalue5089)
  val rg_dia_last_assign = new Tlrule(rg_dia_last_assign0.primr_hash, rg_dia_last_assign0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_last_assign0.primr_testfunc(state);
                   List((rg_dia_last_assign0.primr_name, () => rg_dia_last_assign0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5094 = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, skip] $Phi
             <-> (   $tau0 and not blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  /**
   * Unlike the assign lemmas, tau0 here comes from sparam_eqlist over vl2 and tau0, because skip
   * has no assignment to read it from.
   */
  val rg_box_skip0 = primr_pmlem("rgbox skip", parsedvalue5094, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_box_skip = new Tlrule(rg_box_skip0.primr_hash, rg_box_skip0.primr_name,
    (state : TLMT) =>  {val rulearg = rg_box_skip0.primr_testfunc(state);
                   List((rg_box_skip0.primr_name, () => rg_box_skip0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5095 = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi
             <-> (   $tau0 and not blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  val rg_dia_skip0 = primr_pmlem("rgdia skip", parsedvalue5095, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_dia_skip = new Tlrule(rg_dia_skip0.primr_hash, rg_dia_skip0.primr_name,
    (state : TLMT) =>  {val rulearg = rg_dia_skip0.primr_testfunc(state);
                   List((rg_dia_skip0.primr_name, () => rg_dia_skip0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5096 = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, skip] $Phi
             <->     ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                 and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  val rg_box_skip_split0 = primr_pmlem("rgbox skip split", parsedvalue5096, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_box_skip_split = new Tlrule(rg_box_skip_split0.primr_hash, rg_box_skip_split0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_skip_split0.primr_testfunc(state);
                   List((rg_box_skip_split0.primr_name, () => rg_box_skip_split0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5097 = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi
             <->    ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  val rg_dia_skip_split0 = primr_pmlem("rgdia skip split", parsedvalue5097, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_dia_skip_split = new Tlrule(rg_dia_skip_split0.primr_hash, rg_dia_skip_split0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_skip_split0.primr_testfunc(state);
                   List((rg_dia_skip_split0.primr_name, () => rg_dia_skip_split0.primr_appfunc(state, rulearg)))})

  /**
   * Same rewrite as the last-assign lemma, applied to skip.
   */
  private val parsedvalue5102 = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, skip] $Phi <-> true)")
  val rg_box_last_skip0 = prop_primmlem_pre("rgbox last skip", parsedvalue5102)
  val rg_box_last_skip = new Tlrule(rg_box_last_skip0.primr_hash, rg_box_last_skip0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_last_skip0.primr_testfunc(state);
                   List((rg_box_last_skip0.primr_name, () => rg_box_last_skip0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5103 = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \\> $Phi <-> true)")
  val rg_dia_last_skip0 = prop_primmlem_pre("rgdia last skip", parsedvalue5103)
  val rg_dia_last_skip = new Tlrule(rg_dia_last_skip0.primr_hash, rg_dia_last_skip0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_last_skip0.primr_testfunc(state);
                   List((rg_dia_last_skip0.primr_name, () => rg_dia_last_skip0.primr_appfunc(state, rulearg)))})

  /**
   * Same as the skip lemma except that the step condition requires blocked instead of not blocked.
   */
  private val parsedvalue5094p = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi
             <-> (   $tau0 and blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  val rg_box_pblocked0 = primr_pmlem("rgbox pblocked", parsedvalue5094p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_box_pblocked = new Tlrule(rg_box_pblocked0.primr_hash, rg_box_pblocked0.primr_name,
    (state : TLMT) =>  {val rulearg = rg_box_pblocked0.primr_testfunc(state);
                   List((rg_box_pblocked0.primr_name, () => rg_box_pblocked0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5095p = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> $Phi
             <-> (   $tau0 and blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  val rg_dia_pblocked0 = primr_pmlem("rgdia pblocked", parsedvalue5095p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_dia_pblocked = new Tlrule(rg_dia_pblocked0.primr_hash, rg_dia_pblocked0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_pblocked0.primr_testfunc(state);
                   List((rg_dia_pblocked0.primr_name, () => rg_dia_pblocked0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5096p = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi
             <->     ($tau0 and blocked and \X last -> $Guar and ($INV -> $INVp))
                 and ($tau0 and blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  val rg_box_pblocked_split0 = primr_pmlem("rgbox pblocked split", parsedvalue5096p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_box_pblocked_split = new Tlrule(rg_box_pblocked_split0.primr_hash, rg_box_pblocked_split0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_pblocked_split0.primr_testfunc(state);
                   List((rg_box_pblocked_split0.primr_name, () => rg_box_pblocked_split0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5097p = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> $Phi
             <->    ($tau0 and blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  val rg_dia_pblocked_split0 = primr_pmlem("rgdia pblocked split", parsedvalue5097p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_dia_pblocked_split = new Tlrule(rg_dia_pblocked_split0.primr_hash, rg_dia_pblocked_split0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_pblocked_split0.primr_testfunc(state);
                   List((rg_dia_pblocked_split0.primr_name, () => rg_dia_pblocked_split0.primr_appfunc(state, rulearg)))})

  /**
   * Same rewrite as the last-assign lemma, applied to pblocked.
   */
  private val parsedvalue5102p = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi <-> true)")
  val rg_box_last_pblocked0 = prop_primmlem_pre("rgbox last pblocked", parsedvalue5102p)
  val rg_box_last_pblocked = new Tlrule(rg_box_last_pblocked0.primr_hash, rg_box_last_pblocked0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_last_pblocked0.primr_testfunc(state);
                   List((rg_box_last_pblocked0.primr_name, () => rg_box_last_pblocked0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5103p = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \\> $Phi <-> true)")
  val rg_dia_last_pblocked0 = prop_primmlem_pre("rgdia last pblocked", parsedvalue5103p)
  val rg_dia_last_pblocked = new Tlrule(rg_dia_last_pblocked0.primr_hash, rg_dia_last_pblocked0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_last_pblocked0.primr_testfunc(state);
                   List((rg_dia_last_pblocked0.primr_name, () => rg_dia_last_pblocked0.primr_appfunc(state, rulearg)))})

  /**
   * Abort has no \X last conjunct, and the same box reappears under \X. Each application therefore
   * unfolds one more step and never reaches an end of the program.
   */
  private val parsedvalue5104 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, abort] $Phi
            <->    $tau0 and not blocked
                -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X [: $vl2 | $Rely, $Guar, $INV, abort] $Phi)""")
  val rg_box_abort0 = primr_pmlem("rgbox abort", parsedvalue5104,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_box_abort = new Tlrule(rg_box_abort0.primr_hash, rg_box_abort0.primr_name,
    (state : TLMT) =>  {val rulearg = rg_box_abort0.primr_testfunc(state);
                   List((rg_box_abort0.primr_name, () => rg_box_abort0.primr_appfunc(state, rulearg)))})

  /**
   * Split form of the abort lemma. The guarantee obligation comes first. The recursive unfolding
   * follows under Guar, INV -> INVp, Rely and INV -> INVd.
   */
  private val parsedvalue5105 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, abort] $Phi
            <->      ($tau0 and not blocked -> $Guar and ($INV -> $INVp))
                 and (   $tau0 and not blocked and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd)
                      -> \X [: $vl2 | $Rely, $Guar, $INV, abort] $Phi)""")
  val rg_box_abort_split0 = primr_pmlem("rgbox abort split", parsedvalue5105,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  val rg_box_abort_split = new Tlrule(rg_box_abort_split0.primr_hash, rg_box_abort_split0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_abort_split0.primr_testfunc(state);
                   List((rg_box_abort_split0.primr_name, () => rg_box_abort_split0.primr_appfunc(state, rulearg)))})

  /**
   * The right side keeps only vl2 and abort. Rely, Guar, INV, Run and Phi play no part in the
   * result.
   */
  private val parsedvalue5106 = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> $Phi  <-> not [: $vl2 | abort ]""")
  val rg_dia_abort0 = primr_mlem("rgdia abort", parsedvalue5106)
  val rg_dia_abort = new Tlrule(rg_dia_abort0.primr_hash, rg_dia_abort0.primr_name,
    (state : TLMT) => {val rulearg = rg_dia_abort0.primr_testfunc(state);
                   List((rg_dia_abort0.primr_name, () => rg_dia_abort0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5110 = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, abort] $Phi <-> true)")
  val rg_box_last_abort0 = prop_primmlem_pre("rgbox last abort", parsedvalue5110)
  val rg_box_last_abort = new Tlrule(rg_box_last_abort0.primr_hash, rg_box_last_abort0.primr_name,
    (state : TLMT) => {val rulearg = rg_box_last_abort0.primr_testfunc(state);
                   List((rg_box_last_abort0.primr_name, () => rg_box_last_abort0.primr_appfunc(state, rulearg)))})

  private val parsedvalue5111 = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \\> $Phi <-> true)")
  /**
   * In a last state the diamond over abort is replaced by true.
   */
  val rg_dia_last_abort0 = prop_primmlem_pre("rgdia last abort", parsedvalue5111)

}
