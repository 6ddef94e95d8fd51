package kiv.tl

import kiv.mvmatch.PatPair
import kiv.parser.Parse
import kiv.signature.GlobalSig._
import kiv.util.Basicfuns
import kiv.util.Hashval.{hashval_vl_itllet, hashval_vl_let}

import OperatorFct._
import Param._
import StrategyFct._
import Genrule._
import PropSimp._

object Seqprogs {

  private val parsedvalue4466 = Parse.parse_patexpr ("[: $vl2 | $parasg] <-> $tau0 and not blocked and \\X last")
  /**
   * $tau0 occurs only on the right-hand side. prg_asg_sparam must build it from the matched
   * $parasg and $vl2, otherwise the rewrite leaves an unbound pattern variable.
   */
  val prg_asg0 = primr_pmlem ("assign", parsedvalue4466,
      prg_asg_sparam (parasgmv, tau0mv, vl2mv))
  /**
   * Every Tlrule here runs the test eagerly, so a non-matching goal fails before any option is
   * offered. It then yields exactly one option, named after the lemma, whose application is
   * deferred.
   */
  val prg_asg = new Tlrule[Tlseq, Tlseq] (prg_asg0.primr_hash, prg_asg0.primr_name, state => {
    val rulearg = prg_asg0.primr_testfunc (state)
    List ((prg_asg0.primr_name, () => prg_asg0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4467 = Parse.parse_patexpr ("[: $vl2 | $parasg] <-> tl-dnf($tau0, not blocked, \\X last)")
  val prg_assign_dnf_new0 = primr_pmlem ("assign dnf", parsedvalue4467,
      prg_asg_sparam (parasgmv, tau0mv, vl2mv))
  val prg_assign_dnf_new = new Tlrule[Tlseq, Tlseq] (prg_assign_dnf_new0.primr_hash, prg_assign_dnf_new0.primr_name, state => {
    val rulearg = prg_assign_dnf_new0.primr_testfunc (state)
    List ((prg_assign_dnf_new0.primr_name, () => prg_assign_dnf_new0.primr_appfunc (state, rulearg))) })

  /**
   * The plain rule yields the raw dnf lemma; r_dnfp wraps it, and callers use this wrapped value.
   */
  val prg_assign_dnf = r_dnfp (prg_assign_dnf_new)

  /**
   * In triple-quoted strings the backslash is literal, so \W and \X are written once. In the
   * ordinary strings above they must be doubled.
   */
  private val parsedvalue4468 = Parse.parse_patexpr (
"""[: $vl2 | $parasg] <->
                                        tl-cnf($tau0, false, \W false)
                                    and tl-cnf(false, not blocked, \W false)
                                    and tl-cnf(false, false, \X last)""")
  val prg_assign_cnf_new0 = primr_pmlem ("assign cnf", parsedvalue4468,
      prg_asg_sparam (parasgmv, tau0mv, vl2mv))
  val prg_assign_cnf_new = new Tlrule[Tlseq, Tlseq] (prg_assign_cnf_new0.primr_hash, prg_assign_cnf_new0.primr_name, state => {
    val rulearg = prg_assign_cnf_new0.primr_testfunc (state)
    List ((prg_assign_cnf_new0.primr_name, () => prg_assign_cnf_new0.primr_appfunc (state, rulearg))) })

  /**
   * This is the cnf counterpart, wrapped by r_cnfp. Its pattern splits the three conjuncts into
   * separate tl-cnf triples.
   */
  val prg_assign_cnf = r_cnfp (prg_assign_cnf_new)

  private val parsedvalue4469 = Parse.parse_patexpr ("[: $vl2 | abort] <-> $tau0 and not blocked and \\X [: $vl2 | abort]")
  /**
   * $tau0 is again right-hand only and is produced from $vl2 by sparam_eqlist. skip and pblocked
   * use the same parameter.
   */
  val prg_abort0 = primr_pmlem ("abort", parsedvalue4469,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_abort = new Tlrule[Tlseq, Tlseq] (prg_abort0.primr_hash, prg_abort0.primr_name, state => {
    val rulearg = prg_abort0.primr_testfunc (state)
    List ((prg_abort0.primr_name, () => prg_abort0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4470 = Parse.parse_patexpr ("[: $vl2 | abort] <-> tl-dnf($tau0, not blocked, \\X [: $vl2 | abort])")
  val prg_abort_dnf_new0 = primr_pmlem ("abort dnf", parsedvalue4470,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_abort_dnf_new = new Tlrule[Tlseq, Tlseq] (prg_abort_dnf_new0.primr_hash, prg_abort_dnf_new0.primr_name, state => {
    val rulearg = prg_abort_dnf_new0.primr_testfunc (state)
    List ((prg_abort_dnf_new0.primr_name, () => prg_abort_dnf_new0.primr_appfunc (state, rulearg))) })

  val prg_abort_dnf = r_dnfp (prg_abort_dnf_new)

  private val parsedvalue4471 = Parse.parse_patexpr (
"""[: $vl2 | abort] <->     tl-cnf($tau0, false, \W false)
                       and tl-cnf(false, not blocked, \W false)
                       and tl-cnf(false, false, \X [: $vl2 | abort])""")
  val prg_abort_cnf_new0 = primr_pmlem ("abort cnf", parsedvalue4471,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_abort_cnf_new = new Tlrule[Tlseq, Tlseq] (prg_abort_cnf_new0.primr_hash, prg_abort_cnf_new0.primr_name, state => {
    val rulearg = prg_abort_cnf_new0.primr_testfunc (state)
    List ((prg_abort_cnf_new0.primr_name, () => prg_abort_cnf_new0.primr_appfunc (state, rulearg))) })
  
  val prg_abort_cnf = r_cnfp (prg_abort_cnf_new)

  private val parsedvalue4472 = Parse.parse_patexpr ("[: $vl2 | skip] <-> $tau0 and not blocked and \\X last")
  val prg_skp0 = primr_pmlem ("skp", parsedvalue4472,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_skp = new Tlrule[Tlseq, Tlseq] (prg_skp0.primr_hash, prg_skp0.primr_name, state => {
    val rulearg = prg_skp0.primr_testfunc (state)
    List ((prg_skp0.primr_name, () => prg_skp0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4473 = Parse.parse_patexpr ("[: $vl2 | skip] <-> tl-dnf($tau0, not blocked, \\X last)")
  val prg_skip_dnf_new0 = primr_pmlem ("skip dnf", parsedvalue4473,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_skip_dnf_new = new Tlrule[Tlseq, Tlseq] (prg_skip_dnf_new0.primr_hash, prg_skip_dnf_new0.primr_name, state => {
    val rulearg = prg_skip_dnf_new0.primr_testfunc (state)
    List ((prg_skip_dnf_new0.primr_name, () => prg_skip_dnf_new0.primr_appfunc (state, rulearg))) })

  val prg_skip_dnf = r_dnfp (prg_skip_dnf_new)

  private val parsedvalue4474 = Parse.parse_patexpr (
"""[: $vl2 | skip]
                            <->     tl-cnf($tau0, false, \X false)
                                and tl-cnf(false, not blocked, \X false)
                                and tl-cnf(false, false, \X last)""")
  val prg_skip_cnf_new0 = primr_pmlem ("skip cnf", parsedvalue4474,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_skip_cnf_new = new Tlrule[Tlseq, Tlseq] (prg_skip_cnf_new0.primr_hash, prg_skip_cnf_new0.primr_name, state => {
    val rulearg = prg_skip_cnf_new0.primr_testfunc (state)
    List ((prg_skip_cnf_new0.primr_name, () => prg_skip_cnf_new0.primr_appfunc (state, rulearg))) })

  val prg_skip_cnf = r_cnfp (prg_skip_cnf_new)

  private val parsedvalue4472p = Parse.parse_patexpr ("[: $vl2 | pblocked] <-> $tau0 and not blocked and \\X last")
  val prg_pblocked0 = primr_pmlem ("pblocked", parsedvalue4472p,
          sparam_eqlist (vl2mv, tau0mv))
  val prg_pblocked = new Tlrule[Tlseq, Tlseq] (prg_pblocked0.primr_hash, prg_pblocked0.primr_name, state => {
    val rulearg = prg_pblocked0.primr_testfunc (state)
    List ((prg_pblocked0.primr_name, () => prg_pblocked0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4473p = Parse.parse_patexpr ("[: $vl2 | pblocked] <-> tl-dnf($tau0, not blocked, \\X last)")
  val prg_pblocked_dnf_new0 = primr_pmlem ("pblocked dnf", parsedvalue4473p,
          sparam_eqlist (vl2mv, tau0mv))
  val prg_pblocked_dnf_new = new Tlrule[Tlseq, Tlseq] (prg_pblocked_dnf_new0.primr_hash, prg_pblocked_dnf_new0.primr_name, state => {
    val rulearg = prg_pblocked_dnf_new0.primr_testfunc (state)
    List ((prg_pblocked_dnf_new0.primr_name, () => prg_pblocked_dnf_new0.primr_appfunc (state, rulearg))) })

  val prg_pblocked_dnf = r_dnfp (prg_pblocked_dnf_new)

  private val parsedvalue4474p = Parse.parse_patexpr (
"""[: $vl2 | pblocked]
                            <->     tl-cnf($tau0, false, \X false)
                                and tl-cnf(false, not blocked, \X false)
                                and tl-cnf(false, false, \X last)""")
  val prg_pblocked_cnf_new0 = primr_pmlem ("pblocked cnf", parsedvalue4474p,
          sparam_eqlist (vl2mv, tau0mv))
  val prg_pblocked_cnf_new = new Tlrule[Tlseq, Tlseq] (prg_pblocked_cnf_new0.primr_hash, prg_pblocked_cnf_new0.primr_name, state => {
    val rulearg = prg_pblocked_cnf_new0.primr_testfunc (state)
    List ((prg_pblocked_cnf_new0.primr_name, () => prg_pblocked_cnf_new0.primr_appfunc (state, rulearg))) })

  val prg_pblocked_cnf = r_cnfp (prg_pblocked_cnf_new)

  private val parsedvalue4475 = Parse.parse_patexpr (
      """   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let* $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let* $vdl in $alpha2]) )""")
  val prg_itllet_lem0 = prims_dnf (primsubplem ("lem lem", parsedvalue4475,
      mksparam_app (new PatPair (envmv, vdlmv), env0mv, prg_itllet_lem_app)))
  /**
   * This strategy wraps an inner rule. The down step picks the subgoal and a match now. The inner
   * rule's options are only listed here. The up step runs when an option's thunk is forced, and it
   * needs both the original state and mt.
   */
  val prg_itllet_lem = new Strategy[Tlseq, Tlseq] (hashval_vl_itllet, 
     rule => r_make ("", state => { 
        val (downstate, mt) = prg_itllet_lem0.prims_downfun (state)
        val opts = rule.r_func (downstate)
        // An empty option list is raised as failure, so the strategy never reports success with
        // nothing to apply.
        if (opts.isEmpty) throw Basicfuns.fail
        else
          opts map (opt => (opt._1, () => {
            val rulestate = opt._2 ()
            // The up step uses the outer state, not downstate; passing downstate would lift the
            // result into the wrong goal.
            val upstate = prg_itllet_lem0.prims_upfun (state, mt, rulestate)
            upstate }))}, hashval_vl_itllet))
  /**
   * Both context forms use the same prefix List(1) as their primitive; change them together.
   */
  val prg_itllet_ctxtlem = s_path_prefix (List (1), prg_itllet_lem)
  val prg_itllet_ctxtprimlem = prims_path_prefix (List (1), prg_itllet_lem0)

  private val parsedvalue4476 = Parse.parse_patexpr (
          """    [: $vl2 | let* $vdl in [PL $Phi1 or $Phi2]]
                      <-> [: $vl2 | let* $vdl in [PL $Phi1]] or [: $vl2 | let* $vdl in [PL $Phi2]]""")
  /**
   * Without an sparam, every variable on the right must already be bound by the left side, as it
   * is here.
   */
  val prg_itllet_dis0 = primr_mlem ("let* dis", parsedvalue4476)
  val prg_itllet_dis = new Tlrule[Tlseq, Tlseq] (prg_itllet_dis0.primr_hash, prg_itllet_dis0.primr_name, state => {
    val rulearg = prg_itllet_dis0.primr_testfunc (state)
    List ((prg_itllet_dis0.primr_name, () => prg_itllet_dis0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4477 = Parse.parse_patexpr (
          """    [: $vl2 | let* $vdl in $alpha]
                                               <-> ex $vl. $tau and [: $vl1 | $beta] and \G $tau1""")
  /**
   * sparam_anylet reads $vdl, $vl2 and $alpha from the match. It must also supply $vl, $tau, $vl1,
   * $beta and $tau1, which appear only on the right.
   */
  val prg_itllet0 = primr_pmlem ("let*", parsedvalue4477,
          sparam_anylet (vdlmv, vl2mv, alphamv, vlmv, taumv, vl1mv, betamv, tau1mv))
  val prg_itllet = new Tlrule[Tlseq, Tlseq] (prg_itllet0.primr_hash, prg_itllet0.primr_name, state => {
    val rulearg = prg_itllet0.primr_testfunc (state)
    List ((prg_itllet0.primr_name, () => prg_itllet0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4482 = Parse.parse_patexpr ("(\\F $tau0) and $phi0")
  private val parsedvalue4481 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in abort]")
  private val parsedvalue4480 = Parse.parse_patexpr ("(\\F $tau) and $phi")
  private val parsedvalue4479 = Parse.parse_patexpr (
  """   [: $vl2 | let* $vdl in [PL ex $vl. \F $tau and $phi]]
              -> ex $vl0. \F $tau0 and [: $vl2 | let* $vdl in [PL $phi0]]""")
  val prg_itllet_live = new Tlrule[Tlseq, Tlseq] (prg_itllet_live0.primr_hash, prg_itllet_live0.primr_name, state => {
    val rulearg = prg_itllet_live0.primr_testfunc (state)
    List ((prg_itllet_live0.primr_name, () => prg_itllet_live0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4486 = Parse.parse_patexpr ("(\\F $tau0) and $phi0")
  private val parsedvalue4485 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in abort]")
  private val parsedvalue4484 = Parse.parse_patexpr ("(\\F $tau) and $phi")
  private val parsedvalue4483 = Parse.parse_patexpr (
  """   (all $vl0. \F $tau0 -> [: $vl2 | let* $vdl in [PL $phi0]])
        -> [: $vl2 | let* $vdl in [PL all $vl. \F $tau -> $phi]]""")
  val prg_itllet_safe = new Tlrule[Tlseq, Tlseq] (prg_itllet_safe0.primr_hash, prg_itllet_safe0.primr_name, state => {
    val rulearg = prg_itllet_safe0.primr_testfunc (state)
    List ((prg_itllet_safe0.primr_name, () => prg_itllet_safe0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4490 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in [PL false]] <-> false")
  val prg_itllet_false0 = primr_mlem ("let* false", parsedvalue4490)
  val prg_itllet_false = new Tlrule[Tlseq, Tlseq] (prg_itllet_false0.primr_hash, prg_itllet_false0.primr_name, state => {
    val rulearg = prg_itllet_false0.primr_testfunc (state)
    List ((prg_itllet_false0.primr_name, () => prg_itllet_false0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4492 = Parse.parse_patprog ("let* $vdl in $alpha0")
  private val parsedvalue4491 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in $alpha] <-> [: $vl2 | $alpha]")
  /**
   * prg_vdl_empty_sparam tests the program pattern, not the formula. The rewrite applies only when
   * that test accepts the matched let*.
   */
  val prg_itllet_empty0 = primr_pmlem ("let* empty", parsedvalue4491,
          prg_vdl_empty_sparam (parsedvalue4492))
  val prg_itllet_empty = new Tlrule[Tlseq, Tlseq] (prg_itllet_empty0.primr_hash, prg_itllet_empty0.primr_name, state => {
    val rulearg = prg_itllet_empty0.primr_testfunc (state)
    List ((prg_itllet_empty0.primr_name, () => prg_itllet_empty0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4494 = Parse.parse_patexpr (
"""[: $vl2 | let* $vdl1 in let* $vdl2 in $alpha] <-> [: $vl2 | let* $vdl0 in $alpha]""")
  /**
   * The two declaration lists are merged into $vdl0 by prg_itllet_contract_tst. The merged list
   * must keep the binding order of outer then inner.
   */
  val prg_itllet_contract0 = primr_pmlem ("let* contract", parsedvalue4494,
          mksparam (PatPair.toPatPair ((vdl1mv, vdl2mv)), vdl0mv, prg_itllet_contract_tst))
  val prg_itllet_contract = new Tlrule[Tlseq, Tlseq] (prg_itllet_contract0.primr_hash, prg_itllet_contract0.primr_name, state => {
    val rulearg = prg_itllet_contract0.primr_testfunc (state)
    List ((prg_itllet_contract0.primr_name, () => prg_itllet_contract0.primr_appfunc (state, rulearg))) })

  /**
   * The tau parts of a let* are traversed and simplified with prop_simplifier_ext. The hash and
   * name are set so this rule is identified like the primitive ones.
   */
  val prg_itllet_simp_tau = r_set_name ("let* simp tau", r_set_hash (hashval_vl_itllet,
      s_apply (prg_itllet_traverse_tau, prop_simplifier_ext)))

  private val parsedvalue4495 = Parse.parse_patexpr (
"""    [: $vl2 | let* $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let* $vdl in [PL $phi]] """)
  val prg_itllet_const = new Tlrule[Tlseq, Tlseq] (prg_itllet_const0.primr_hash, prg_itllet_const0.primr_name, state => {
    val rulearg = prg_itllet_const0.primr_testfunc (state)
    List ((prg_itllet_const0.primr_name, () => prg_itllet_const0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4375 = Parse.parse_patexpr (
      """   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let $vdl in $alpha2]) )""")
  /**
   * This reuses prg_itllet_lem_app and the name "lem lem" from the let* lemma, so only the hash
   * and pattern tell the two apart.
   */
  val prg_let_lem0 = prims_dnf (primsubplem ("lem lem", parsedvalue4375,
      mksparam_app (new PatPair (envmv, vdlmv), env0mv, prg_itllet_lem_app)))
  /**
   * This is the same wrapper as the let* version, with the let hash. Keep both bodies in step when
   * changing either.
   */
  val prg_let_lem = new Strategy[Tlseq, Tlseq] (hashval_vl_let,
     rule => r_make ("", state => { 
        val (downstate, mt) = prg_let_lem0.prims_downfun (state)
        val opts = rule.r_func (downstate)
        if (opts.isEmpty) throw Basicfuns.fail
        else
          opts map (opt => (opt._1, () => {
            val rulestate = opt._2 ()
            val upstate = prg_let_lem0.prims_upfun (state, mt, rulestate)
            upstate }))}, hashval_vl_let))
  val prg_let_ctxtlem = s_path_prefix (List (1), prg_let_lem)
  val prg_let_ctxtprimlem = prims_path_prefix (List (1), prg_let_lem0)

  private val parsedvalue4376 = Parse.parse_patexpr (
          """    [: $vl2 | let $vdl in [PL $Phi1 or $Phi2]]
                      <-> [: $vl2 | let $vdl in [PL $Phi1]] or [: $vl2 | let $vdl in [PL $Phi2]]""")
  val prg_let_dis0 = primr_mlem ("let dis", parsedvalue4376)
  val prg_let_dis = new Tlrule[Tlseq, Tlseq] (prg_let_dis0.primr_hash, prg_let_dis0.primr_name, state => {
    val rulearg = prg_let_dis0.primr_testfunc (state)
    List ((prg_let_dis0.primr_name, () => prg_let_dis0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4377 = Parse.parse_patexpr (
          """    [: $vl2 | let $vdl in $alpha]
                                               <-> ex $vl. $tau and [: $vl1 | skip;$beta] and \G $tau1""")
  /**
   * Unlike let*, the let unfolding puts skip before $beta, so let costs one extra step; this
   * matches the let-to-let* rule below.
   */
  val prg_let0 = primr_pmlem ("let", parsedvalue4377,
          sparam_anylet (vdlmv, vl2mv, alphamv, vlmv, taumv, vl1mv, betamv, tau1mv))
  val prg_let = new Tlrule[Tlseq, Tlseq] (prg_let0.primr_hash, prg_let0.primr_name, state => {
    val rulearg = prg_let0.primr_testfunc (state)
    List ((prg_let0.primr_name, () => prg_let0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4379 = Parse.parse_patexpr (
          """     [: $vl2 | let $vdl in $alpha]
                                                <-> [: $vl2 | let* $vdl in {skip; $alpha}]""")
  /**
   * This rule carries the relation used by the let rules: let equals let* with a leading skip.
   */
  val prg_let_to_itllet0 = primr_mlem ("let livesafe", parsedvalue4379)
  val prg_let_to_itllet = new Tlrule[Tlseq, Tlseq] (prg_let_to_itllet0.primr_hash, prg_let_to_itllet0.primr_name, state => {
    val rulearg = prg_let_to_itllet0.primr_testfunc (state)
    List ((prg_let_to_itllet0.primr_name, () => prg_let_to_itllet0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4390 = Parse.parse_patexpr ("[: $vl2 | let $vdl in [PL false]] <-> false")
  val prg_let_false0 = primr_mlem ("let false", parsedvalue4390)
  val prg_let_false = new Tlrule[Tlseq, Tlseq] (prg_let_false0.primr_hash, prg_let_false0.primr_name, state => {
    val rulearg = prg_let_false0.primr_testfunc (state)
    List ((prg_let_false0.primr_name, () => prg_let_false0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4392 = Parse.parse_patprog ("let $vdl in $alpha0")
  private val parsedvalue4391 = Parse.parse_patexpr ("[: $vl2 | let $vdl in $alpha] <-> [: $vl2 | skip;$alpha]")
  /**
   * For plain let the empty case keeps "skip;", because dropping the declarations must not remove
   * the step that let adds.
   */
  val prg_let_empty0 = primr_pmlem ("let empty", parsedvalue4391,
          prg_vdl_empty_sparam (parsedvalue4392))
  val prg_let_empty = new Tlrule[Tlseq, Tlseq] (prg_let_empty0.primr_hash, prg_let_empty0.primr_name, state => {
    val rulearg = prg_let_empty0.primr_testfunc (state)
    List ((prg_let_empty0.primr_name, () => prg_let_empty0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4394 = Parse.parse_patexpr (
"""[: $vl2 | let* $vdl1 in let $vdl2 in $alpha] <-> [: $vl2 | let $vdl0 in $alpha]""")
  /**
   * An outer let* around an inner let contracts to a let, not a let*, so the leading skip of the
   * inner let survives.
   */
  val prg_itllet_let_contract0 = primr_pmlem ("let contract", parsedvalue4394,
          mksparam (PatPair.toPatPair ((vdl1mv, vdl2mv)), vdl0mv, prg_itllet_let_contract_tst))
  val prg_itllet_let_contract = new Tlrule[Tlseq, Tlseq] (prg_itllet_let_contract0.primr_hash, prg_itllet_let_contract0.primr_name, state => {
    val rulearg = prg_itllet_let_contract0.primr_testfunc (state)
    List ((prg_itllet_let_contract0.primr_name, () => prg_itllet_let_contract0.primr_appfunc (state, rulearg))) })

  /**
   * This is the let counterpart of the tau simplifier, using the let hash.
   */
  val prg_let_simp_tau = r_set_name ("let simp tau", r_set_hash (hashval_vl_let,
      s_apply (prg_let_traverse_tau, prop_simplifier_ext)))

  private val parsedvalue4395 = Parse.parse_patexpr (
"""    [: $vl2 | let $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let $vdl in [PL $phi]] """)
  val prg_let_const = new Tlrule[Tlseq, Tlseq] (prg_let_const0.primr_hash, prg_let_const0.primr_name, state => {
    val rulearg = prg_let_const0.primr_testfunc (state)
    List ((prg_let_const0.primr_name, () => prg_let_const0.primr_appfunc (state, rulearg))) })

  private val parsedvalue3725 = Parse.parse_patexpr ("last -> ([: $vl2 | let $vdl in $alpha] <-> false)")

}
