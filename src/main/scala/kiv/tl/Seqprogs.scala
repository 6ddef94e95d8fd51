/*
 * Defines temporal-logic proof rules for program formulas [: vl | prog]. They cover assignment,
 * skip, abort, pblocked, let, let*, or, or*, choose, choose*, if, if*, while, while*, atomic and
 * calls. Most rules parse a pattern lemma once at initialization and turn it into a primitive rule
 * with primr_mlem or primr_pmlem. A Tlrule then tests it at once and applies it only inside a
 * returned thunk. Lemma strategies step into a premise with prims_downfun, run a subrule there,
 * and lift its results back with prims_upfun; ctxt variants add a path prefix. Each rule has a
 * direct _fun twin, and closing lists register them under Hashval keys.
 */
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
import kiv.parser.Parse.parse_patexpr
import kiv.signature.GlobalSig
import kiv.tl.Param.{sparam_default, mksparam_app}
import kiv.tl.PropBasic.prop_dis_noenv_lem_1
import kiv.tl.PropSimp.prop_primmlem_pre
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem, r_post2, r_seq2}
import kiv.tl.StrategyFct.{prims_lem, prims_path_prefix, s_path_prefix, s_apply}
import kiv.tl.Genrule.r_make
import kiv.util.Basicfuns._
import kiv.util.Hashval
import kiv.util.Basicfuns.fail
import kiv.signature.GlobalSig.{alphamv, betamv, parasgmv, psimv, vdl0mv, vl2mv, vlmv}
import kiv.parser
import StrategyFct.{prims_lem, prims_path_prefix, s_path_prefix}
import Genrule.r_make
import kiv.prog._
import kiv.expr._
import kiv.util._
import kiv.expr.ExprConstrs.{mkap, mkdprime, mkprime, mkvarprogexpr}
import kiv.expr.Exprfuns.mkcon
import kiv.prog.ProgConstrs.mkvardecl
import kiv.util.Hashval._
import kiv.printer.Prettyprint._
import kiv.tl.Genrule
import kiv.tl.OperatorFct
import kiv.tl.Param
import kiv.tl.PropSimp
import kiv.tl.Strategy
import kiv.tl.StrategyFct
import kiv.mvmatch.PatExpr
import kiv.mvmatch.PatVdl
import kiv.mvmatch.PatVl
import kiv.mvmatch.PatProg
import kiv.mvmatch.Mv
import kiv.signature.{DefNewSig, MVentry, GlobalSig}
import scala.collection.mutable.HashMap
import kiv.mvmatch._
import kiv.tl.Param.{mksparam_state_app, sparam_default}
import kiv.printer.Prettyprint
import kiv.signature.{DefNewSig, MVentry}
import kiv.expr.Allvars._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.parser._
import kiv.prog.ProgConstrs._
import kiv.proof._
import kiv.rule._
import kiv.util.ListFct._
import kiv.util.Primitive._
import Atom._
import ITL._
import TLFct._
import PropBasic._
import Compiler._
import scala.collection._

object Seqprogs {

  /**
   * Assignment lemma: a parallel assignment over the program variables $vl2 holds exactly when its
   * step formula $tau0 holds, the step is not blocked and the next state is the last one, so an
   * assignment takes one step. $tau0 does not occur on the left side and cannot come from
   * matching; prg_asg_sparam supplies it.
   */
  private val parsedvalue4466 = Parse.parse_patexpr ("[: $vl2 | $parasg] <-> $tau0 and not blocked and \\X last")
  /**
   * primr_pmlem adds a parameter function to the match: prg_asg_sparam reads $parasg and $vl2 from
   * the match, calls prg_asg_app, and binds the resulting formula to $tau0 before the right side
   * is instantiated.
   */
  val prg_asg0 = primr_pmlem ("assign", parsedvalue4466,
      prg_asg_sparam (parasgmv, tau0mv, vl2mv))
  /**
   * Most Tlrule values in this object have this shape. primr_testfunc runs as soon as the rule is
   * tried, so a goal that does not match fails here. The single option pairs the rule name with a
   * thunk that runs primr_appfunc only when that option is taken.
   */
  val prg_asg = new Tlrule[Tlseq, Tlseq] (prg_asg0.primr_hash, prg_asg0.primr_name, state => {
    // The thunk closes over this test result, so taking the option reuses the match made here
    // instead of matching the state again.
    val rulearg = prg_asg0.primr_testfunc (state)
    List ((prg_asg0.primr_name, () => prg_asg0.primr_appfunc (state, rulearg))) })

  /**
   * Same equivalence as prg_asg0, but the three parts of the step are given as the arguments of
   * tl-dnf instead of a plain conjunction; the parameter function is the same.
   */
  private val parsedvalue4467 = Parse.parse_patexpr ("[: $vl2 | $parasg] <-> tl-dnf($tau0, not blocked, \\X last)")
  val prg_assign_dnf_new0 = primr_pmlem ("assign dnf", parsedvalue4467,
      prg_asg_sparam (parasgmv, tau0mv, vl2mv))
  /**
   * Wrapper with the same shape as prg_asg; only the primitive rule and its name differ.
   */
  val prg_assign_dnf_new = new Tlrule[Tlseq, Tlseq] (prg_assign_dnf_new0.primr_hash, prg_assign_dnf_new0.primr_name, state => {
    val rulearg = prg_assign_dnf_new0.primr_testfunc (state)
    List ((prg_assign_dnf_new0.primr_name, () => prg_assign_dnf_new0.primr_appfunc (state, rulearg))) })

  /**
   * r_dnfp wraps the raw DNF rule; the unwrapped prg_assign_dnf_new stays available next to it.
   */
  val prg_assign_dnf = r_dnfp (prg_assign_dnf_new)

  /**
   * CNF form of the assignment lemma: each of the three parts sits in its own tl-cnf conjunct,
   * with false in the other two slots.
   */
  private val parsedvalue4468 = Parse.parse_patexpr (
"""[: $vl2 | $parasg] <->
                                        tl-cnf($tau0, false, \W false)
                                    and tl-cnf(false, not blocked, \W false)
                                    and tl-cnf(false, false, \X last)""")
  /**
   * Same parameter function as the plain assignment rule, so $tau0 is again computed by
   * prg_asg_app.
   */
  val prg_assign_cnf_new0 = primr_pmlem ("assign cnf", parsedvalue4468,
      prg_asg_sparam (parasgmv, tau0mv, vl2mv))
  val prg_assign_cnf_new = new Tlrule[Tlseq, Tlseq] (prg_assign_cnf_new0.primr_hash, prg_assign_cnf_new0.primr_name, state => {
    val rulearg = prg_assign_cnf_new0.primr_testfunc (state)
    List ((prg_assign_cnf_new0.primr_name, () => prg_assign_cnf_new0.primr_appfunc (state, rulearg))) })

  /**
   * r_cnfp wraps the raw CNF rule, as r_dnfp does for the DNF one.
   */
  val prg_assign_cnf = r_cnfp (prg_assign_cnf_new)

  /**
   * abort takes a step under $tau0, is not blocked, and is abort again in the next state. The
   * unfolding can therefore be applied at every step and never reaches a last state.
   */
  private val parsedvalue4469 = Parse.parse_patexpr ("[: $vl2 | abort] <-> $tau0 and not blocked and \\X [: $vl2 | abort]")
  /**
   * $tau0 comes from sparam_eqlist applied to $vl2; skip and pblocked use the same parameter.
   */
  val prg_abort0 = primr_pmlem ("abort", parsedvalue4469,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_abort = new Tlrule[Tlseq, Tlseq] (prg_abort0.primr_hash, prg_abort0.primr_name, state => {
    val rulearg = prg_abort0.primr_testfunc (state)
    List ((prg_abort0.primr_name, () => prg_abort0.primr_appfunc (state, rulearg))) })

  /**
   * DNF form of the abort unfolding, with abort again under \X in the third argument.
   */
  private val parsedvalue4470 = Parse.parse_patexpr ("[: $vl2 | abort] <-> tl-dnf($tau0, not blocked, \\X [: $vl2 | abort])")
  val prg_abort_dnf_new0 = primr_pmlem ("abort dnf", parsedvalue4470,
      sparam_eqlist (vl2mv, tau0mv))
  val prg_abort_dnf_new = new Tlrule[Tlseq, Tlseq] (prg_abort_dnf_new0.primr_hash, prg_abort_dnf_new0.primr_name, state => {
    val rulearg = prg_abort_dnf_new0.primr_testfunc (state)
    List ((prg_abort_dnf_new0.primr_name, () => prg_abort_dnf_new0.primr_appfunc (state, rulearg))) })

  /**
   * dnf-wrapped abort rule, built from prg_abort_dnf_new as the assignment one is.
   */
  val prg_abort_dnf = r_dnfp (prg_abort_dnf_new)

  /**
   * CNF form of the abort unfolding, one tl-cnf conjunct for each part of the step.
   */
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

  /**
   * skip has the same one-step right side as an assignment, but $tau0 comes from sparam_eqlist
   * instead of from assignments.
   */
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

  /**
   * dnf-wrapped skip rule.
   */
  val prg_skip_dnf = r_dnfp (prg_skip_dnf_new)

  /**
   * CNF form of skip; unlike the assignment and abort CNF forms, the empty slots use \X false
   * rather than \W false.
   */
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

  /**
   * cnf-wrapped skip rule.
   */
  val prg_skip_cnf = r_cnfp (prg_skip_cnf_new)

  /**
   * pblocked has the same right side as skip here; only the program on the left differs, so both
   * unfold to a single step.
   */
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

  /**
   * dnf-wrapped pblocked rule.
   */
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

  /**
   * cnf-wrapped pblocked rule.
   */
  val prg_pblocked_cnf = r_cnfp (prg_pblocked_cnf_new)

  /**
   * Congruence lemma for let*. If, in every run, alpha1 implies alpha2 under the environment
   * $Env0, then under $Env the let* over alpha1 implies the let* over alpha2 with the same
   * declarations. $Env0 is computed from $Env and the declarations, not matched.
   */
  private val parsedvalue4475 = Parse.parse_patexpr (
      """   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let* $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let* $vdl in $alpha2]) )""")
  /**
   * primsubplem builds the lemma. mksparam_app feeds ($Env, $vdl) to prg_itllet_lem_app and binds
   * $Env0 from its result; prims_dnf wraps the whole primitive strategy.
   */
  val prg_itllet_lem0 = prims_dnf (primsubplem ("lem lem", parsedvalue4475,
      mksparam_app (new PatPair (envmv, vdlmv), env0mv, prg_itllet_lem_app)))
  /**
   * Turns the primitive lemma into a Strategy. Given a subrule, the built rule steps down to the
   * lemma's premise with prims_downfun and offers every option of the subrule there. Each chosen
   * result is lifted back to the original goal by prims_upfun, using the original state and the
   * match table mt.
   */
  val prg_itllet_lem = new Strategy[Tlseq, Tlseq] (hashval_vl_itllet, 
     rule => r_make ("", state => { 
        val (downstate, mt) = prg_itllet_lem0.prims_downfun (state)
        val opts = rule.r_func (downstate)
        // No option from the subrule means the lemma cannot make progress, so the built rule fails
        // instead of returning an empty list.
        if (opts.isEmpty) throw Basicfuns.fail
        else
          // Each option keeps the subrule's name; both the subrule's work and the lifting stay
          // inside the thunk until that option is chosen.
          opts map (opt => (opt._1, () => {
            val rulestate = opt._2 ()
            val upstate = prg_itllet_lem0.prims_upfun (state, mt, rulestate)
            upstate }))}, hashval_vl_itllet))
  /**
   * Context form: the lemma acts on the subformula at path List(1) of the goal instead of on the
   * whole goal.
   */
  val prg_itllet_ctxtlem = s_path_prefix (List (1), prg_itllet_lem)
  /**
   * The same path prefix on the primitive strategy; prg_itllet_ctxtlem_fun builds the same thing
   * for the direct function form.
   */
  val prg_itllet_ctxtprimlem = prims_path_prefix (List (1), prg_itllet_lem0)

  /**
   * Distributes a let* whose body is a PL disjunction into a disjunction of two let* formulas with
   * the same declarations.
   */
  private val parsedvalue4476 = Parse.parse_patexpr (
          """    [: $vl2 | let* $vdl in [PL $Phi1 or $Phi2]]
                      <-> [: $vl2 | let* $vdl in [PL $Phi1]] or [: $vl2 | let* $vdl in [PL $Phi2]]""")
  /**
   * primr_mlem takes no parameter function: every pattern variable on the right is bound by
   * matching the left.
   */
  val prg_itllet_dis0 = primr_mlem ("let* dis", parsedvalue4476)
  val prg_itllet_dis = new Tlrule[Tlseq, Tlseq] (prg_itllet_dis0.primr_hash, prg_itllet_dis0.primr_name, state => {
    val rulearg = prg_itllet_dis0.primr_testfunc (state)
    List ((prg_itllet_dis0.primr_name, () => prg_itllet_dis0.primr_appfunc (state, rulearg))) })

  /**
   * Unfolds let*. The declared variables become fresh existential variables $vl, $tau sets their
   * initial values, and the renamed body $beta runs over $vl1. \G $tau1 ties the primed and
   * double-primed values of each fresh variable at every step. All five are computed, not matched.
   */
  private val parsedvalue4477 = Parse.parse_patexpr (
          """    [: $vl2 | let* $vdl in $alpha]
                                               <-> ex $vl. $tau and [: $vl1 | $beta] and \G $tau1""")
  /**
   * sparam_anylet computes $vl, $tau, $vl1, $beta and $tau1 from $vdl, $vl2 and $alpha through
   * prg_anylet_param_app.
   */
  val prg_itllet0 = primr_pmlem ("let*", parsedvalue4477,
          sparam_anylet (vdlmv, vl2mv, alphamv, vlmv, taumv, vl1mv, betamv, tau1mv))
  val prg_itllet = new Tlrule[Tlseq, Tlseq] (prg_itllet0.primr_hash, prg_itllet0.primr_name, state => {
    val rulearg = prg_itllet0.primr_testfunc (state)
    List ((prg_itllet0.primr_name, () => prg_itllet0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4482 = Parse.parse_patexpr ("(\\F $tau0) and $phi0")
  private val parsedvalue4481 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in abort]")
  private val parsedvalue4480 = Parse.parse_patexpr ("(\\F $tau) and $phi")
  /**
   * Liveness extraction: an existential eventually-formula inside a let* body is moved out of the
   * let*. The patterns 4480, 4481 and 4482 above are the inner shape, the let* abort shape and the
   * renamed shape that prg_itllet_live0 hands to sparam_quant.
   */
  private val parsedvalue4479 = Parse.parse_patexpr (
  """   [: $vl2 | let* $vdl in [PL ex $vl. \F $tau and $phi]]
              -> ex $vl0. \F $tau0 and [: $vl2 | let* $vdl in [PL $phi0]]""")
  /**
   * prg_itllet_live0 is a lazy val defined further down. Object vals initialize top to bottom, so
   * a plain val there would still be unset when this line runs.
   */
  val prg_itllet_live = new Tlrule[Tlseq, Tlseq] (prg_itllet_live0.primr_hash, prg_itllet_live0.primr_name, state => {
    val rulearg = prg_itllet_live0.primr_testfunc (state)
    List ((prg_itllet_live0.primr_name, () => prg_itllet_live0.primr_appfunc (state, rulearg))) })

  private val parsedvalue4486 = Parse.parse_patexpr ("(\\F $tau0) and $phi0")
  private val parsedvalue4485 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in abort]")
  private val parsedvalue4484 = Parse.parse_patexpr ("(\\F $tau) and $phi")
  /**
   * Safety counterpart of 4479: a universal eventually-implication that holds outside the let*
   * yields the same shape inside it.
   */
  private val parsedvalue4483 = Parse.parse_patexpr (
  """   (all $vl0. \F $tau0 -> [: $vl2 | let* $vdl in [PL $phi0]])
        -> [: $vl2 | let* $vdl in [PL all $vl. \F $tau -> $phi]]""")
  /**
   * prg_itllet_safe0 is lazy for the same reason as prg_itllet_live0.
   */
  val prg_itllet_safe = new Tlrule[Tlseq, Tlseq] (prg_itllet_safe0.primr_hash, prg_itllet_safe0.primr_name, state => {
    val rulearg = prg_itllet_safe0.primr_testfunc (state)
    List ((prg_itllet_safe0.primr_name, () => prg_itllet_safe0.primr_appfunc (state, rulearg))) })

  /**
   * A let* whose body is PL false is false; no parameter is needed.
   */
  private val parsedvalue4490 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in [PL false]] <-> false")
  val prg_itllet_false0 = primr_mlem ("let* false", parsedvalue4490)
  val prg_itllet_false = new Tlrule[Tlseq, Tlseq] (prg_itllet_false0.primr_hash, prg_itllet_false0.primr_name, state => {
    val rulearg = prg_itllet_false0.primr_testfunc (state)
    List ((prg_itllet_false0.primr_name, () => prg_itllet_false0.primr_appfunc (state, rulearg))) })

  /**
   * Program pattern checked by prg_vdl_empty_sparam; it names the same $vdl as the let* in the
   * lemma, so both refer to one declaration list.
   */
  private val parsedvalue4492 = Parse.parse_patprog ("let* $vdl in $alpha0")
  /**
   * A let* with no declarations is just its body, with no extra step.
   */
  private val parsedvalue4491 = Parse.parse_patexpr ("[: $vl2 | let* $vdl in $alpha] <-> [: $vl2 | $alpha]")
  /**
   * The rule applies only when prg_vdl_empty_tst finds the declaration list empty.
   */
  val prg_itllet_empty0 = primr_pmlem ("let* empty", parsedvalue4491,
          prg_vdl_empty_sparam (parsedvalue4492))
  val prg_itllet_empty = new Tlrule[Tlseq, Tlseq] (prg_itllet_empty0.primr_hash, prg_itllet_empty0.primr_name, state => {
    val rulearg = prg_itllet_empty0.primr_testfunc (state)
    List ((prg_itllet_empty0.primr_name, () => prg_itllet_empty0.primr_appfunc (state, rulearg))) })

  /**
   * Merges a let* nested directly inside a let* into one let* over the declarations $vdl0.
   */
  private val parsedvalue4494 = Parse.parse_patexpr (
"""[: $vl2 | let* $vdl1 in let* $vdl2 in $alpha] <-> [: $vl2 | let* $vdl0 in $alpha]""")
  /**
   * mksparam feeds the pair ($vdl1, $vdl2) to prg_itllet_contract_tst. That test fails on a name
   * clash and otherwise returns the thunk that builds $vdl0.
   */
  val prg_itllet_contract0 = primr_pmlem ("let* contract", parsedvalue4494,
          mksparam (PatPair.toPatPair ((vdl1mv, vdl2mv)), vdl0mv, prg_itllet_contract_tst))
  val prg_itllet_contract = new Tlrule[Tlseq, Tlseq] (prg_itllet_contract0.primr_hash, prg_itllet_contract0.primr_name, state => {
    val rulearg = prg_itllet_contract0.primr_testfunc (state)
    List ((prg_itllet_contract0.primr_name, () => prg_itllet_contract0.primr_appfunc (state, rulearg))) })

  /**
   * Simplifies the initial values of a let*. prg_itllet_traverse_tau visits the declarations and
   * prop_simplifier_ext runs on each initial value; r_set_hash and r_set_name fix the key and the
   * shown name. prg_itllet_traverse_tau is lazy because this val initializes before it.
   */
  val prg_itllet_simp_tau = r_set_name ("let* simp tau", r_set_hash (hashval_vl_itllet,
      s_apply (prg_itllet_traverse_tau, prop_simplifier_ext)))

  /**
   * Moves a conjunct $tau out of the let* body; prg_itllet_const0 restricts $tau to a static
   * formula that is not literally true.
   */
  private val parsedvalue4495 = Parse.parse_patexpr (
"""    [: $vl2 | let* $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let* $vdl in [PL $phi]] """)
  /**
   * prg_itllet_const0 is a lazy val defined below, read here during initialization.
   */
  val prg_itllet_const = new Tlrule[Tlseq, Tlseq] (prg_itllet_const0.primr_hash, prg_itllet_const0.primr_name, state => {
    val rulearg = prg_itllet_const0.primr_testfunc (state)
    List ((prg_itllet_const0.primr_name, () => prg_itllet_const0.primr_appfunc (state, rulearg))) })

  /**
   * Congruence lemma for let, the same shape as 4475 with let in place of let*.
   */
  private val parsedvalue4375 = Parse.parse_patexpr (
      """   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let $vdl in $alpha2]) )""")
  /**
   * Reuses prg_itllet_lem_app to compute $Env0, so let and let* filter the environment the same
   * way.
   */
  val prg_let_lem0 = prims_dnf (primsubplem ("lem lem", parsedvalue4375,
      mksparam_app (new PatPair (envmv, vdlmv), env0mv, prg_itllet_lem_app)))
  /**
   * Same down, run and lift strategy as prg_itllet_lem, keyed by hashval_vl_let.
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

  /**
   * Unfolds let like let*, but the renamed body is preceded by skip, so entering a let costs one
   * step.
   */
  private val parsedvalue4377 = Parse.parse_patexpr (
          """    [: $vl2 | let $vdl in $alpha]
                                               <-> ex $vl. $tau and [: $vl1 | skip;$beta] and \G $tau1""")
  /**
   * Same parameter function as for let*; only the skip in the pattern differs.
   */
  val prg_let0 = primr_pmlem ("let", parsedvalue4377,
          sparam_anylet (vdlmv, vl2mv, alphamv, vlmv, taumv, vl1mv, betamv, tau1mv))
  val prg_let = new Tlrule[Tlseq, Tlseq] (prg_let0.primr_hash, prg_let0.primr_name, state => {
    val rulearg = prg_let0.primr_testfunc (state)
    List ((prg_let0.primr_name, () => prg_let0.primr_appfunc (state, rulearg))) })

  /**
   * Rewrites let into let* with a skip before the body. The rule's shown name is "let livesafe".
   */
  private val parsedvalue4379 = Parse.parse_patexpr (
          """     [: $vl2 | let $vdl in $alpha]
                                                <-> [: $vl2 | let* $vdl in {skip; $alpha}]""")
  val prg_let_to_itllet0 = primr_mlem ("let livesafe", parsedvalue4379)
  val prg_let_to_itllet = new Tlrule[Tlseq, Tlseq] (prg_let_to_itllet0.primr_hash, prg_let_to_itllet0.primr_name, state => {
    val rulearg = prg_let_to_itllet0.primr_testfunc (state)
    List ((prg_let_to_itllet0.primr_name, () => prg_let_to_itllet0.primr_appfunc (state, rulearg))) })

  /**
   * A let with a PL false body is false.
   */
  private val parsedvalue4390 = Parse.parse_patexpr ("[: $vl2 | let $vdl in [PL false]] <-> false")
  val prg_let_false0 = primr_mlem ("let false", parsedvalue4390)
  val prg_let_false = new Tlrule[Tlseq, Tlseq] (prg_let_false0.primr_hash, prg_let_false0.primr_name, state => {
    val rulearg = prg_let_false0.primr_testfunc (state)
    List ((prg_let_false0.primr_name, () => prg_let_false0.primr_appfunc (state, rulearg))) })

  /**
   * Program pattern checked by prg_vdl_empty_sparam for the let empty rule.
   */
  private val parsedvalue4392 = Parse.parse_patprog ("let $vdl in $alpha0")
  /**
   * An empty let still takes its skip step, unlike the empty let* rule.
   */
  private val parsedvalue4391 = Parse.parse_patexpr ("[: $vl2 | let $vdl in $alpha] <-> [: $vl2 | skip;$alpha]")
  val prg_let_empty0 = primr_pmlem ("let empty", parsedvalue4391,
          prg_vdl_empty_sparam (parsedvalue4392))
  val prg_let_empty = new Tlrule[Tlseq, Tlseq] (prg_let_empty0.primr_hash, prg_let_empty0.primr_name, state => {
    val rulearg = prg_let_empty0.primr_testfunc (state)
    List ((prg_let_empty0.primr_name, () => prg_let_empty0.primr_appfunc (state, rulearg))) })

  /**
   * Merges a let* around a let into one let over $vdl0; prg_itllet_let_contract_tst computes
   * $vdl0.
   */
  private val parsedvalue4394 = Parse.parse_patexpr (
"""[: $vl2 | let* $vdl1 in let $vdl2 in $alpha] <-> [: $vl2 | let $vdl0 in $alpha]""")
  val prg_itllet_let_contract0 = primr_pmlem ("let contract", parsedvalue4394,
          mksparam (PatPair.toPatPair ((vdl1mv, vdl2mv)), vdl0mv, prg_itllet_let_contract_tst))
  val prg_itllet_let_contract = new Tlrule[Tlseq, Tlseq] (prg_itllet_let_contract0.primr_hash, prg_itllet_let_contract0.primr_name, state => {
    val rulearg = prg_itllet_let_contract0.primr_testfunc (state)
    List ((prg_itllet_let_contract0.primr_name, () => prg_itllet_let_contract0.primr_appfunc (state, rulearg))) })

  /**
   * Initial-value simplification for let, through the lazy prg_let_traverse_tau.
   */
  val prg_let_simp_tau = r_set_name ("let simp tau", r_set_hash (hashval_vl_let,
      s_apply (prg_let_traverse_tau, prop_simplifier_ext)))

  /**
   * Moves a static conjunct out of a let body; the lazy prg_let_const0 holds the test.
   */
  private val parsedvalue4395 = Parse.parse_patexpr (
"""    [: $vl2 | let $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let $vdl in [PL $phi]] """)
  val prg_let_const = new Tlrule[Tlseq, Tlseq] (prg_let_const0.primr_hash, prg_let_const0.primr_name, state => {
    val rulearg = prg_let_const0.primr_testfunc (state)
    List ((prg_let_const0.primr_name, () => prg_let_const0.primr_appfunc (state, rulearg))) })

  private val parsedvalue3725 = Parse.parse_patexpr ("last -> ([: $vl2 | let $vdl in $alpha] <-> false)")

  /**
   * In a last state a let program formula is false, since a let needs a step. prop_primmlem_pre
   * builds the rule from the lemma, whose precondition is last.
   */
  val prg_last_let0 = prop_primmlem_pre("last let", parse_patexpr("last -> ([: $vl2 | let $vdl in $alpha] <-> false)"))
  val prg_last_let = new Tlrule[Tlseq, Tlseq](prg_last_let0.primr_hash,
                            prg_last_let0.primr_name,
                            sub =>{
                               val rulearg = prg_last_let0.primr_testfunc(sub);
                               List((prg_last_let0.primr_name, () => prg_last_let0.primr_appfunc(sub, rulearg)))});

  /**
   * Congruence lemma for the left branch of or*: an implication between the left programs carries
   * over to the or* formulas.
   */
  val prg_itlpor_lem_10 = prims_lem("or lem 1", parse_patexpr("   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $alpha1 or* $beta]\n               -> [: $vl2 | $alpha2 or* $beta] )"))

  /**
   * Strategy over prg_itlpor_lem_10 with the same shape as prg_itllet_lem: down to the premise,
   * run the subrule, lift each option back.
   */
  val prg_itlpor_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlpor,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_itlpor_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_itlpor_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlpor));

  /**
   * Path List(0) points the lemma at the left branch.
   */
  val prg_itlpor_ctxtlem_1 = s_path_prefix(List(0), prg_itlpor_lem_1);
  val prg_itlpor_ctxtprimlem_1 = prims_path_prefix(List(0), prg_itlpor_lem_10);

  /**
   * Same lemma for the right branch of or*.
   */
  val prg_itlpor_lem_20 = prims_lem("or lem 2", parse_patexpr("   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $beta or* $alpha1]\n               -> [: $vl2 | $beta or* $alpha2] )"));

   val prg_itlpor_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlpor,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_itlpor_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_itlpor_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlpor));
  /**
   * Path List(1) for the right branch.
   */
  val prg_itlpor_ctxtlem_2 = s_path_prefix(List(1), prg_itlpor_lem_2);
  val prg_itlpor_ctxtprimlem_2 = prims_path_prefix(List(1), prg_itlpor_lem_20);

  /**
   * or* splits into a disjunction of the two program formulas, with no extra step.
   */
  val prg_itlpor0 = primr_mlem("itlpor", parse_patexpr("    [: $vl2 | $alpha or* $beta] <-> [: $vl2 | $alpha] or [: $vl2 | $beta]"));
  val prg_itlpor =
  new Tlrule[Tlseq, Tlseq](prg_itlpor0.primr_hash,
         prg_itlpor0.primr_name,
         sub =>{
             val rulearg = prg_itlpor0.primr_testfunc(sub);
             List((prg_itlpor0.primr_name, () => prg_itlpor0.primr_appfunc(sub, rulearg)))});

   //prog_itlpor:
   //[=>] a or* b <--> [=>] a or [=>]b

   val prg_por_lem_10 = prims_lem("or lem 1", parse_patexpr("  \\W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $alpha1 or $beta]\n               -> [: $vl2 | $alpha2 or $beta] )"))
   // Congruence strategies for the plain or; unlike the or* lemmas, their premise is wrapped in
   // \W.
   val prg_por_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_por,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_por_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_por_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_por));

   val prg_por_ctxtlem_1 = s_path_prefix(List(0), prg_por_lem_1)
   val prg_por_ctxtprimlem_1 = prims_path_prefix(List(0), prg_por_lem_10)

   val prg_por_lem_20 = prims_lem("or lem 2", parse_patexpr(" \\W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $beta or $alpha1]\n               -> [: $vl2 | $beta or $alpha2] )"))
   val prg_por_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_por,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_por_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_por_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_por));

   val prg_por_ctxtlem_2 = s_path_prefix(List(1), prg_por_lem_2)
   val prg_por_ctxtprimlem_2 = prims_path_prefix(List(1), prg_por_lem_20)
   // Plain or takes a skip step before either branch, which the or* rule does not.
   val prg_por0 = primr_mlem("por", parse_patexpr("    [: $vl2 | $alpha or $beta] <-> [: $vl2 | skip;$alpha] or [: $vl2 | skip;$beta]"))
   val prg_por =
    new Tlrule[Tlseq, Tlseq](prg_por0.primr_hash,
           prg_por0.primr_name,
           sub =>{
             val rulearg = prg_por0.primr_testfunc(sub);
             List((prg_por0.primr_name, () => prg_por0.primr_appfunc(sub, rulearg)))});

   //prog_por:
   //[=>] a or b <--> [=>] (skip ; a) or [=>]( skip ; b)

  val prg_last_por0 = prop_primmlem_pre("last or", parse_patexpr("last -> ([: $vl2 | $alpha or $beta] <-> false)"));
  /**
   * A plain or formula is false in a last state; prop_primmlem_pre builds the rule from that
   * lemma.
   */
  val prg_last_porx =
    new Tlrule[Tlseq, Tlseq](prg_last_por0.primr_hash,
           prg_last_por0.primr_name,
           sub =>{
             val rulearg = prg_last_por0.primr_testfunc(sub);
             List((prg_last_por0.primr_name, () => prg_last_por0.primr_appfunc(sub, rulearg)))});

   // Splits a PL program whose formula is a disjunction into two program formulas.
   val exprprog_or_dis0 = primr_mlem("exprprog or dis", parse_patexpr("    [: $vl2 | [PL $Phi1 or $Phi2]]\n                      <-> [: $vl2 | [PL $Phi1]] or [: $vl2 | [PL $Phi2]]"))
   val exprprog_or_dis = new Tlrule[Tlseq, Tlseq](exprprog_or_dis0.primr_hash,
                                         exprprog_or_dis0.primr_name,
         sub =>{
             val rulearg = exprprog_or_dis0.primr_testfunc(sub);
             List((exprprog_or_dis0.primr_name, () => exprprog_or_dis0.primr_appfunc(sub, rulearg)))});

   //exprprog_or_dis:
   //[=>] [PL phi or psi] <--> [=>] [PL phi] or [=>] [PL psi]

   val prg_pl0 = primr_pmlem("prg-pl", parse_patexpr("    [: $vl2 | [PL $phi]] <-> $phi"), sparam_default);
   val prg_pl =
    new Tlrule[Tlseq, Tlseq](prg_pl0.primr_hash,
           prg_pl0.primr_name,
           sub =>{
             val rulearg = prg_pl0.primr_testfunc(sub);
             List((prg_pl0.primr_name, () => prg_pl0.primr_appfunc(sub, rulearg)))});

   //prg-pl:
   //[=>] [PL phi] <-> phi

   val prg_itlchs_lem_10 = prims_lem("itlchs lem 1", parse_patexpr("   \\A \\G ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha]\n               -> [: $vl2 | choose* $vl with $Phi2 in $alpha] )"));
  /**
   * Strategies for choose*. Lemma 1 replaces the condition Phi1 by a Phi2 that it always implies,
   * at path 1. Lemma 2 replaces the body, at path 2.
   */
  val prg_itlchs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_itlchs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_itlchs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlchoose));
  val prg_itlchs_ctxtlem_1 = s_path_prefix(List(1), prg_itlchs_lem_1);
  val prg_itlchs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_itlchs_lem_10);

  /**
   * Lemma 2 needs the body implication only under \A, not under \A \G as the condition lemma does.
   */
  val prg_itlchs_lem_20 = prims_lem("itlchs lem 2", parse_patexpr("   \\A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose* $vl with $phi in $alpha1]\n               -> [: $vl2 | choose* $vl with $phi in $alpha2] )"));
  val prg_itlchs_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_itlchs_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_itlchs_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlchoose));
  val prg_itlchs_ctxtlem_2 = s_path_prefix(List(2), prg_itlchs_lem_2);
  val prg_itlchs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_itlchs_lem_20);
   // Unfolds choose*. The let* binds $vdl0, the chosen variables as random declarations from
   // prg_chs_app, and requires $psi before running the body. When no values satisfy $psi, the
   // program is abort.
   val prg_itlchs0 = primr_pmlem("choose*", parse_patexpr("    [: $vl2 | choose* $vl with $psi in $alpha]\n                   <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] or (not ex $vl. $psi) and [: $vl2 | abort]"),
                                 mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, prg_chs_app _));

   val prg_itlchs =
    new Tlrule[Tlseq, Tlseq](prg_itlchs0.primr_hash,
           prg_itlchs0.primr_name,
           sub =>{
             val rulearg = prg_itlchs0.primr_testfunc(sub);
             List((prg_itlchs0.primr_name, () => prg_itlchs0.primr_appfunc(sub, rulearg)))});

  /**
   * Unfolds choose* and then runs prg_itllet, through prop_dis_noenv_lem_1, on the let* that the
   * unfolding produced.
   */
  val prg_itlchslet = r_post2(prg_itlchs, s_apply(prop_dis_noenv_lem_1, prg_itllet));

   //prg-itlchs:
   //[=>] choose_1 x_1,..,x_n satisfying Phi in alpha
   //  <-->
   //  [=>] < x_1:=*; ...; x_n:=*; ?Phi > alpha
   //       or
   //       (not(Ex x_1,...,x_n . Phi)) and []abort

  val prg_fullitlchs_lem_10 = prims_lem("fullitlchs lem 1", parse_patexpr("   \\A \\G ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha ifnone $beta]\n               -> [: $vl2 | choose* $vl with $Phi2 in $alpha ifnone $beta] )"));
  /**
   * Congruence strategies for choose* with ifnone: condition at path 1, body at path 2, ifnone
   * branch at path 3.
   */
  val prg_fullitlchs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullitlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullitlchs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullitlchs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullitlchoose));
  val prg_fullitlchs_ctxtlem_1 = s_path_prefix(List(1), prg_fullitlchs_lem_1);
  val prg_fullitlchs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_fullitlchs_lem_10);

  val prg_fullitlchs_lem_20 = prims_lem("fullitlchs lem 2", parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose* $vl with $phi in $alpha1 ifnone $beta]\n               -> [: $vl2 | choose* $vl with $phi in $alpha2 ifnone $beta] )"));
  val prg_fullitlchs_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullitlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullitlchs_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullitlchs_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullitlchoose));
  val prg_fullitlchs_ctxtlem_2 = s_path_prefix(List(2), prg_fullitlchs_lem_2);
  val prg_fullitlchs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_fullitlchs_lem_20);

  /**
   * Lemma 3 rewrites the ifnone branch; like lemma 2, it needs the implication only under \A.
   */
  val prg_fullitlchs_lem_30 = prims_lem("fullitlchs lem 3", parse_patexpr("   \\A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha1]\n               -> [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha2] )"));
  val prg_fullitlchs_lem_3 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullitlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullitlchs_lem_30.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullitlchs_lem_30.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullitlchoose));
  val prg_fullitlchs_ctxtlem_3 = s_path_prefix(List(3), prg_fullitlchs_lem_3);
  val prg_fullitlchs_ctxtprimlem_3 = prims_path_prefix(List(3), prg_fullitlchs_lem_30);

   // Same as choose* except that the case with no solution runs $beta instead of abort.
   val prg_fullitlchs0 = primr_pmlem("choose*", parse_patexpr("    [: $vl2 | choose* $vl with $psi in $alpha ifnone $beta]\n                       <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] or (not ex $vl. $psi) and [: $vl2 | $beta]"),
                                     mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, prg_chs_app _));
  val prg_fullitlchs =
    new Tlrule[Tlseq, Tlseq](prg_fullitlchs0.primr_hash,
           prg_fullitlchs0.primr_name,
           sub =>{
             val rulearg = prg_fullitlchs0.primr_testfunc(sub);
             List((prg_fullitlchs0.primr_name, () => prg_fullitlchs0.primr_appfunc(sub, rulearg)))});

  /**
   * Full choose* counterpart of prg_itlchslet.
   */
  val prg_fullitlchslet = r_post2(prg_fullitlchs, s_apply(prop_dis_noenv_lem_1, prg_itllet));

   //prg-fullitlchs:
   //[=>] choose_1 x_1,..,x_n satisfying Phi in alpha ifnone gamma
   //  <-->
   //  [=>] < x_1:=*; ...; x_n:=*; ?Phi > alpha
   //       or
   //       (   (not(Ex x_1,...,x_n . Phi)) and []gamma )

   val prg_chs_lem_10 = prims_lem("chs lem 1", parse_patexpr("   \\A \\G ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha]\n               -> [: $vl2 | choose $vl with $Phi2 in $alpha] )"))
  /**
   * Congruence strategies for choose: condition at path 1, body at path 2.
   */
  val prg_chs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_choose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_chs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_chs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_choose));
  val prg_chs_ctxtlem_1 = s_path_prefix(List(1), prg_chs_lem_1);
  val prg_chs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_chs_lem_10);

  val prg_chs_lem_20 = prims_lem("chs lem 2", parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose $vl with $phi in $alpha1]\n               -> [: $vl2 | choose $vl with $phi in $alpha2] )"));
   val prg_chs_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_choose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_chs_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_chs_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_choose));
   val prg_chs_ctxtlem_2 = s_path_prefix(List(2), prg_chs_lem_2)
   val prg_chs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_chs_lem_20)
   // choose differs from choose* by a skip before the body, so making the choice costs a step.
   val prg_chs0 = primr_pmlem("choose", parse_patexpr("    [: $vl2 | choose $vl with $psi in $alpha]\n                   <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] or (not ex $vl. $psi) and [: $vl2 | abort]"),
                              mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, prg_chs_app _));
   val prg_chs =
    new Tlrule[Tlseq, Tlseq](prg_chs0.primr_hash,
           prg_chs0.primr_name,
           sub =>{
             val rulearg = prg_chs0.primr_testfunc(sub);
             List((prg_chs0.primr_name, () => prg_chs0.primr_appfunc(sub, rulearg)))});

  /**
   * Unfolds choose, then uses r_seq2 to run prg_let_to_itllet followed by prg_itllet, under
   * prop_dis_noenv_lem_1.
   */
  val prg_chslet = r_post2(prg_chs, s_apply(prop_dis_noenv_lem_1, r_seq2(prg_let_to_itllet, prg_itllet)));

   //prg-chs:
   //[=>] choose x_1,..,x_n satisfying Phi in alpha
   //  <-->
   //  [=>] < x_1:=*; ...; x_n:=*; ?Phi > (skip;alpha)
   //       or
   //       (not(Ex x_1,...,x_n . Phi)) and []abort

   val prg_fullchs_lem_10 = prims_lem("fullchs lem 1", parse_patexpr("   \\A \\G ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha ifnone $beta]\n               -> [: $vl2 | choose $vl with $Phi2 in $alpha ifnone $beta] )"))
  /**
   * Congruence strategy for the condition of choose with ifnone, at path 1.
   */
  val prg_fullchs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullchs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullchs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullchoose));
  val prg_fullchs_ctxtlem_1 = s_path_prefix(List(1), prg_fullchs_lem_1);
  val prg_fullchs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_fullchs_lem_10)
  /**
   * Lemma 2 for choose with ifnone: rewrites the body, at path 2.
   */
  private val parsedvalue3505 = 
    parser.Parse.parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose $vl with $phi in $alpha1 ifnone $beta]\n               -> [: $vl2 | choose $vl with $phi in $alpha2 ifnone $beta] )") 
  val prg_fullchs_lem_20 = 
  prims_lem("fullchs lem 2", 
		  parsedvalue3505) 
  // runs the given rule on the premise of the lemma and maps each result back through the lemma
			    val prg_fullchs_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullchoose(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_fullchs_lem_20.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   // The subrule runs on the premise state that prims_downfun produced; each option is lifted back
   // with prims_upfun against the original state.
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_fullchs_lem_20.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_fullchoose()))))
 val prg_fullchs_ctxtlem_2 = s_path_prefix(List(2), prg_fullchs_lem_2)
  val prg_fullchs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_fullchs_lem_20)
  // Lemma 3 for choose with ifnone: rewrites the ifnone branch, at path 3.
  private val parsedvalue3506 = 
    parser.Parse.parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose $vl with $phi in $beta ifnone $alpha1]\n               -> [: $vl2 | choose $vl with $phi in $beta ifnone $alpha2] )") 
  val prg_fullchs_lem_30 = prims_lem("fullchs lem 3", 
		  parsedvalue3506) 
				  val prg_fullchs_lem_3 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullchoose(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_fullchs_lem_30.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_fullchs_lem_30.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_fullchoose()))))
 val prg_fullchs_ctxtlem_3 = s_path_prefix(List(3), prg_fullchs_lem_3)
  val prg_fullchs_ctxtprimlem_3 = prims_path_prefix(List(3), prg_fullchs_lem_30)
  // Unfolds choose with ifnone: both the chosen body and the ifnone branch start with skip, so
  // each costs one step.
  private val parsedvalue3507 = 
    parser.Parse.parse_patexpr("    [: $vl2 | choose $vl with $psi in $alpha ifnone $beta]\n                       <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] or (not ex $vl. $psi) and [: $vl2 | skip;$beta]") 
  // The parameter function is prg_chs_app, as for choose, passed here as an explicit lambda.
  val prg_fullchs0 = OperatorFct.primr_pmlem(
  "choose", parsedvalue3507, 
  Param.mksparam_app(vlmv, vdl0mv, ((vl : List[kiv.expr.Xov]) => prg_chs_app(vl)))) 
  val prg_fullchs = new Tlrule[Tlseq, Tlseq](prg_fullchs0.primr_hash, prg_fullchs0.primr_name, 
{case state0 => 
 {val rulearg = prg_fullchs0.primr_testfunc(state0)
 List((prg_fullchs0.primr_name, () => prg_fullchs0.primr_appfunc(state0, rulearg)))}} ) 
  // A choose with ifnone is false in a last state.
  private val parsedvalue2525 = 
    parser.Parse.parse_patexpr("last -> ([: $vl2 | choose $vl with $phi in $alpha ifnone $beta] <-> false)") 
  val prg_last_fullchs0 = 
  PropSimp.prop_primmlem_pre("last choose", parsedvalue2525) 
  val prg_last_fullchs = new Tlrule[Tlseq, Tlseq](prg_last_fullchs0.primr_hash, prg_last_fullchs0.primr_name, 
{case state0 => 
 {val rulearg = prg_last_fullchs0.primr_testfunc(state0)
 List((prg_last_fullchs0.primr_name, () => prg_last_fullchs0.primr_appfunc(state0, rulearg)))}} ) 
  // Full choose counterpart of prg_chslet.
  val prg_fullchslet = OperatorFct.r_post2(prg_fullchs, StrategyFct.s_apply(PropBasic.prop_dis_noenv_lem_1, OperatorFct.r_seq2(prg_let_to_itllet, prg_itllet))) 
  // Unfolds atomic (phi) { alpha }. If phi holds and the renamed body beta can terminate, choose*
  // picks new values satisfying psi and the parallel assignment writes them in one step. Otherwise
  // the program spends a pblocked step and tries the atomic block again.
  private val parsedvalue_atomic = 
    parser.Parse.parse_patexpr(" [: $vl2 | atomic ($phi) { $alpha } ]\n                                               <-> [: $vl2 | if* $phi and \\<| $beta \\|> true then\n                                                               choose* $vl with $psi in $parasg\n                                                             else\n                                                               { pblocked; atomic ($phi) { $alpha }} ]") 
  // sparam_atomic computes $beta, $vl, $psi and $parasg from $vl2 and $alpha through
  // param_atomic_app.
  val prg_atomic_ptl_rule = 
  OperatorFct.primr_pmlem("atomic", 
		  parsedvalue_atomic, 
		  sparam_atomic(vl2mv, alphamv, betamv, vlmv, psimv, parasgmv)) 
  val prg_atomic_tl_rule = new Tlrule[Tlseq, Tlseq](prg_atomic_ptl_rule.primr_hash, prg_atomic_ptl_rule.primr_name, 
{case state0 => 
 {val rulearg = prg_atomic_ptl_rule.primr_testfunc(state0)
 List((prg_atomic_ptl_rule.primr_name, () => prg_atomic_ptl_rule.primr_appfunc(state0, rulearg)))}} ) 
  // if lemma 1: an equivalent condition may replace the condition; the premise is a plain
  // equivalence, without \A. Path 0.
  private val parsedvalue4508 = 
    parser.Parse.parse_patexpr("   ($Phi1 <-> $Phi2)\n           -> (   [: $vl2 | if $Phi1 then $alpha else $beta]\n               -> [: $vl2 | if $Phi2 then $alpha else $beta] )") 
  val prg_if_lem_10 = 
  prims_lem("if lem 1", 
		  parsedvalue4508) 
					  val prg_if_lem_1 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_if(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_if_lem_10.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_if_lem_10.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_if()))))
 /**
  * Path List(0) is the condition of the if.
  */
 val prg_if_ctxtlem_1 = s_path_prefix(List(0), prg_if_lem_1)
  val prg_if_ctxtprimlem_1 = prims_path_prefix(List(0), prg_if_lem_10)
  // if lemma 2: the then branch may be rewritten when the implication holds under phi, within \A
  // \W.
  private val parsedvalue4509 = 
    parser.Parse.parse_patexpr("   \\A \\W ($phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if $phi then $alpha1 else $beta]\n               -> [: $vl2 | if $phi then $alpha2 else $beta] )") 
  val prg_if_lem_20 = 
  prims_lem("if lem 2", 
		  parsedvalue4509) 
					  val prg_if_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_if(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_if_lem_20.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_if_lem_20.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_if()))))
 val prg_if_ctxtlem_2 = s_path_prefix(List(1), prg_if_lem_2)
  val prg_if_ctxtprimlem_2 = prims_path_prefix(List(1), prg_if_lem_20)
  // if lemma 3: the same for the else branch under not phi, at path 2.
  private val parsedvalue4510 = 
    parser.Parse.parse_patexpr("   \\A \\W (not $phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if $phi then $beta else $alpha1]\n               -> [: $vl2 | if $phi then $beta else $alpha2] )") 
  val prg_if_lem_30 = 
  prims_lem("if lem 3", 
		  parsedvalue4510) 
					  val prg_if_lem_3 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_if(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_if_lem_30.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_if_lem_30.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_if()))))
 val prg_if_ctxtlem_3 = s_path_prefix(List(2), prg_if_lem_3)
  val prg_if_ctxtprimlem_3 = prims_path_prefix(List(2), prg_if_lem_30)
  // Unfolds if into a case split on phi, each branch after a skip step.
  private val parsedvalue4511 = 
    parser.Parse.parse_patexpr("    [: $vl2 | if $phi then $alpha else $beta]\n                  <-> $phi and [: $vl2 | skip; $alpha] or not $phi and [: $vl2 | skip; $beta]") 
  val prg_if0 = 
  OperatorFct.primr_mlem("if", 
		  parsedvalue4511) 
  val prg_if = new Tlrule[Tlseq, Tlseq](prg_if0.primr_hash, prg_if0.primr_name, 
{case state0 => 
 {val rulearg = prg_if0.primr_testfunc(state0)
 List((prg_if0.primr_name, () => prg_if0.primr_appfunc(state0, rulearg)))}} ) 
  // An if with condition true becomes skip followed by the then branch.
  private val parsedvalue4512 = 
    parser.Parse.parse_patexpr("[: $vl2 | if true  then $alpha else $beta] <-> [: $vl2 | skip; $alpha]") 
  val prg_if_true_10 = 
  OperatorFct.primr_mlem("if true 1", 
		  parsedvalue4512) 
  val prg_if_true_1 = new Tlrule[Tlseq, Tlseq](prg_if_true_10.primr_hash, prg_if_true_10.primr_name, 
{case state0 => 
 {val rulearg = prg_if_true_10.primr_testfunc(state0)
 List((prg_if_true_10.primr_name, () => prg_if_true_10.primr_appfunc(state0, rulearg)))}} ) 
  // An if with condition false becomes skip followed by the else branch.
  private val parsedvalue4513 = 
    parser.Parse.parse_patexpr("[: $vl2 | if false then $alpha else $beta] <-> [: $vl2 | skip; $beta] ") 
  val prg_if_false_10 = 
  OperatorFct.primr_mlem("if false 1", 
		  parsedvalue4513) 
  val prg_if_false_1 = new Tlrule[Tlseq, Tlseq](prg_if_false_10.primr_hash, prg_if_false_10.primr_name, 
{case state0 => 
 {val rulearg = prg_if_false_10.primr_testfunc(state0)
 List((prg_if_false_10.primr_name, () => prg_if_false_10.primr_appfunc(state0, rulearg)))}} ) 
  // The plain if unfolding under a new name; it is already a disjunction, and r_dnfp wraps it.
  val prg_if_dnf_new = Genrule.r_set_name("if dnf", prg_if) 
  val prg_if_dnf = Genrule.r_dnfp(prg_if_dnf_new) 
  // CNF form of the if unfolding, as two implications.
  private val parsedvalue4514 = 
    parser.Parse.parse_patexpr("    [: $vl2 | if $phi then $alpha else $beta]\n                     <-> ($phi -> [: $vl2 | skip; $alpha]) and (not $phi -> [: $vl2 | skip; $beta])") 
  val prg_if_cnf_new0 = 
  OperatorFct.primr_mlem("if cnf", 
		  parsedvalue4514) 
  val prg_if_cnf_new = new Tlrule[Tlseq, Tlseq](prg_if_cnf_new0.primr_hash, prg_if_cnf_new0.primr_name, 
{case state0 => 
 {val rulearg = prg_if_cnf_new0.primr_testfunc(state0)
 List((prg_if_cnf_new0.primr_name, () => prg_if_cnf_new0.primr_appfunc(state0, rulearg)))}} ) 
  val prg_if_cnf = Genrule.r_cnfp(prg_if_cnf_new) 
  // First works on the condition through if lemma 1, running atom_tau_condp and then
  // prop_simplifier_ext. Then r_or2 tries if true 1 and if false 1, each followed by
  // r_progexpr_elim.
  val prg_if_posneg = Genrule.r_set_hash(Hashval.hashval_vl_if(), 
					 Genrule.r_set_name("if posneg", OperatorFct.r_pre2(StrategyFct.s_apply(prg_if_lem_1, 
							OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
							   OperatorFct.r_or2(OperatorFct.r_post2(prg_if_true_1, 
										 StrategyFct.r_progexpr_elim), 
									   OperatorFct.r_post2(prg_if_false_1, 
											   StrategyFct.r_progexpr_elim))))) 
  // Like prg_if_posneg, but r_or1 has prg_if_dnf_new as a third choice. A condition that
  // simplifies to neither true nor false is then split into the two cases.
  val prg_if_simp = Genrule.r_set_hash(Hashval.hashval_vl_if(), 
				       OperatorFct.r_pre2(StrategyFct.s_apply(prg_if_lem_1, 
							   OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
				    OperatorFct.r_or1(List(OperatorFct.r_post2(prg_if_true_1, 
									  StrategyFct.r_progexpr_elim), 
							  OperatorFct.r_post2(prg_if_false_1, 
							      StrategyFct.r_progexpr_elim), 
						  prg_if_dnf_new)))) 
  // Unfolds the if and runs Prop.prop_weaken_dis_false_2 on the disjunction; r_strengthenp wraps
  // the result. The neg version below uses prop_weaken_dis_false_1.
  val prg_if_weak_pos = Genrule.r_set_name("weak if pos", 
					   Genrule.r_strengthenp(OperatorFct.r_post2(prg_if, 
							    Prop.prop_weaken_dis_false_2))) 
  val prg_if_weak_neg = Genrule.r_set_name("weak if neg", 
					   Genrule.r_strengthenp(OperatorFct.r_post2(prg_if, 
							    Prop.prop_weaken_dis_false_1))) 
  // Congruence lemmas for if*, mirroring those for if: condition at path 0, then branch at path 1,
  // else branch at path 2.
  private val parsedvalue4515 = 
    parser.Parse.parse_patexpr("   ($Phi1 <-> $Phi2)\n           -> (   [: $vl2 | if* $Phi1 then $alpha else $beta]\n               -> [: $vl2 | if* $Phi2 then $alpha else $beta] )") 
  val prg_itlif_lem_10 = 
  prims_lem("itlif lem 1", 
		  parsedvalue4515) 
					    val prg_itlif_lem_1 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlif(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_itlif_lem_10.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_itlif_lem_10.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_itlif()))))
 val prg_itlif_ctxtlem_1 = s_path_prefix(List(0), prg_itlif_lem_1)
  val prg_itlif_ctxtprimlem_1 = prims_path_prefix(List(0), prg_itlif_lem_10)
  // Unlike if lemma 2, the premise is under \A only, with no \W.
  private val parsedvalue4516 = 
    parser.Parse.parse_patexpr("   \\A ($phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if* $phi then $alpha1 else $beta]\n               -> [: $vl2 | if* $phi then $alpha2 else $beta] )") 
  val prg_itlif_lem_20 = 
  prims_lem("itlif lem 2", 
		  parsedvalue4516) 
					    val prg_itlif_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlif(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_itlif_lem_20.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_itlif_lem_20.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_itlif()))))
 val prg_itlif_ctxtlem_2 = s_path_prefix(List(1), prg_itlif_lem_2)
  val prg_itlif_ctxtprimlem_2 = prims_path_prefix(List(1), prg_itlif_lem_20)
  private val parsedvalue4517 = 
    parser.Parse.parse_patexpr("   \\A  (not $phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if* $phi then $beta else $alpha1]\n               -> [: $vl2 | if* $phi then $beta else $alpha2] )") 
  val prg_itlif_lem_30 = 
  prims_lem("itlif lem 3", 
		  parsedvalue4517) 
					    val prg_itlif_lem_3 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlif(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_itlif_lem_30.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_itlif_lem_30.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_itlif()))))
 val prg_itlif_ctxtlem_3 = s_path_prefix(List(2), prg_itlif_lem_3)
  val prg_itlif_ctxtprimlem_3 = prims_path_prefix(List(2), prg_itlif_lem_30)
  private val parsedvalue4518 = 
    // Unfolds if* with no skip: the chosen branch starts at once.
    parser.Parse.parse_patexpr("    [: $vl2 | if* $phi then $alpha else $beta]\n                  <-> $phi and [: $vl2 | $alpha] or not $phi and [: $vl2 | $beta]") 
  val prg_itlif0 = 
  OperatorFct.primr_mlem("itlif", 
		  parsedvalue4518) 
  val prg_itlif = new Tlrule[Tlseq, Tlseq](prg_itlif0.primr_hash, prg_itlif0.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif0.primr_testfunc(state0)
 List((prg_itlif0.primr_name, () => prg_itlif0.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue4519 = 
    parser.Parse.parse_patexpr("[: $vl2 | if* true then $alpha else $beta] <-> [: $vl2 | $alpha]") 
  val prg_itlif_true_10 = 
  OperatorFct.primr_mlem("itlif true 1", 
		  parsedvalue4519) 
  val prg_itlif_true_1 = new Tlrule[Tlseq, Tlseq](prg_itlif_true_10.primr_hash, prg_itlif_true_10.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif_true_10.primr_testfunc(state0)
 List((prg_itlif_true_10.primr_name, () => prg_itlif_true_10.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue4520 = 
    parser.Parse.parse_patexpr("[: $vl2 | if* false then $alpha else $beta] <-> [: $vl2 | $beta] ") 
  val prg_itlif_false_10 = 
  OperatorFct.primr_mlem("itlif false 1", 
		  parsedvalue4520) 
  val prg_itlif_false_1 = new Tlrule[Tlseq, Tlseq](prg_itlif_false_10.primr_hash, prg_itlif_false_10.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif_false_10.primr_testfunc(state0)
 List((prg_itlif_false_10.primr_name, () => prg_itlif_false_10.primr_appfunc(state0, rulearg)))}} ) 
  val prg_itlif_dnf_new = Genrule.r_set_name("itlif dnf", prg_itlif) 
  val prg_itlif_dnf = Genrule.r_dnfp(prg_itlif_dnf_new) 
  private val parsedvalue4521 = 
    parser.Parse.parse_patexpr("    [: $vl2 | if* $phi then $alpha else $beta]\n                        <-> ($phi -> [: $vl2 | $alpha]) and (not $phi -> [: $vl2 | $beta])") 
  val prg_itlif_cnf_new0 = 
  OperatorFct.primr_mlem("itlif cnf", 
		  parsedvalue4521) 
  val prg_itlif_cnf_new = new Tlrule[Tlseq, Tlseq](prg_itlif_cnf_new0.primr_hash, prg_itlif_cnf_new0.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif_cnf_new0.primr_testfunc(state0)
 List((prg_itlif_cnf_new0.primr_name, () => prg_itlif_cnf_new0.primr_appfunc(state0, rulearg)))}} ) 
  val prg_itlif_cnf = Genrule.r_cnfp(prg_itlif_cnf_new) 
  // if* counterpart of prg_if_posneg, built from the if* lemma and rules.
  val prg_itlif_posneg = Genrule.r_set_hash(Hashval.hashval_vl_itlif(), 
					    Genrule.r_set_name("itlif posneg", OperatorFct.r_pre2(StrategyFct.s_apply(prg_itlif_lem_1, 
								OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
							 OperatorFct.r_or2(OperatorFct.r_post2(prg_itlif_true_1, 
									   StrategyFct.r_progexpr_elim), 
										   OperatorFct.r_post2(prg_itlif_false_1, 
												   StrategyFct.r_progexpr_elim))))) 
  // if* counterpart of prg_if_simp, with prg_itlif_dnf_new as the third choice.
  val prg_itlif_simp = Genrule.r_set_hash(Hashval.hashval_vl_itlif(), 
					  OperatorFct.r_pre2(StrategyFct.s_apply(prg_itlif_lem_1, 
								  OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
								OperatorFct.r_or1(List(OperatorFct.r_post2(prg_itlif_true_1, 
									 StrategyFct.r_progexpr_elim), 
								 OperatorFct.r_post2(prg_itlif_false_1, 
								     StrategyFct.r_progexpr_elim), 
								 prg_itlif_dnf_new)))) 
  val prg_itlif_weak_pos = Genrule.r_set_name("weak itlif pos", 
					      Genrule.r_strengthenp(OperatorFct.r_post2(prg_itlif, 
								       Prop.prop_weaken_dis_false_2))) 
  val prg_itlif_weak_neg = Genrule.r_set_name("weak itlif neg", 
					      Genrule.r_strengthenp(OperatorFct.r_post2(prg_itlif, 
								       Prop.prop_weaken_dis_false_1))) 
  // while lemma 1: the condition may be replaced by one that is equivalent under \A \W; path 0.
  private val parsedvalue4522 = 
    parser.Parse.parse_patexpr("   \\A \\W ($Phi1 <-> $Phi2)\n           -> ([: $vl2 | while $Phi1 do $alpha] -> [: $vl2 | while $Phi2 do $alpha])") 
  val prg_whl_lem_10 = 
  prims_lem("whl lem 1", 
		  parsedvalue4522) 
				    val prg_whl_lem_1 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_while(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_whl_lem_10.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_whl_lem_10.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_while()))))

  // The lemmas of while and while*, read by the rules and functions further down.
  private val parsedvalue4523 =
    // while lemma 2: the body may be replaced when the implication holds under \A \W; path 1.
    parser.Parse.parse_patexpr("   \\A \\W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> ([: $vl2 | while $phi do $alpha1] -> [: $vl2 | while $phi do $alpha2])")
  private val parsedvalue4524 =
    // Unfolds while: with phi, a skip step, the body and the loop again follow; without phi, only
    // a skip step remains. For while false do alpha the right side reduces to [: vl2 | skip], a
    // loop that ends after one step.
    parser.Parse.parse_patexpr("    [: $vl2 | while $phi do $alpha]\n            <->    $phi and [: $vl2 | skip; $alpha; while $phi do $alpha]\n                or not $phi and [: $vl2 | skip]")
  private val parsedvalue4525 =
    // A while formula is false in a last state.
    parser.Parse.parse_patexpr("last -> ([: $vl2 | while $phi do $alpha] <-> false)")
  // These are defs, so the lemmas in SeqprogsLemmas are read each time one of them is used.
  private def parsedvalue4526 = SeqprogsLemmas.prg_whl_if_lem
  private def parsedvalue4527 = SeqprogsLemmas.prg_itlwhl_lem_1_lem
  private def parsedvalue4528 = SeqprogsLemmas.prg_itlwhl_lem_2_lem
  private val parsedvalue4529 =
    // Unfolds while*: each iteration runs the body under not last, so an iteration must take a
    // step. Without phi, the loop ends at once with last.
    parser.Parse.parse_patexpr("    [: $vl2 | while* $phi do $alpha]\n            <->    $phi and [: $vl2 | [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha]\n                or not $phi and last")
  private val parsedvalue4530 =
    // The while* unfolding for a state known not to be last, with the exit case gone.
    parser.Parse.parse_patexpr("not last -> ([: $vl2 | while* $phi do $alpha] <-> $phi and [: $vl2 | [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha])")
  private val parsedvalue4531 =
    // In a last state, while* holds exactly when phi is false.
    parser.Parse.parse_patexpr("last -> ([: $vl2 | while* $phi do $alpha] <-> not $phi)")
  private def parsedvalue4532 = SeqprogsLemmas.prg_itlwhl_if_lem

   // Context-lemma functions keyed by Hashval; each turns a function on the subformula into one on
   // the whole goal. Keys repeat: three entries each for if, if* and full choose*. The order
   // matches prg_ctxtlems at the end.
   val prg_ctxtlem_funs : List[(Hashval,((Tlstate[Tlseq] => Tlstate[Tlseq])) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] = List(
            (hashval_vl_itllet,prg_itllet_ctxtlem_fun),
            (hashval_vl_itllet,prg_itllet_ctxtlem_tau_fun),
            (hashval_vl_if,prg_if_ctxtlem_1_fun),
            (hashval_vl_if,prg_if_ctxtlem_2_fun),
            (hashval_vl_if,prg_if_ctxtlem_3_fun),
            (hashval_vl_itlif,prg_itlif_ctxtlem_1_fun),
            (hashval_vl_itlif,prg_itlif_ctxtlem_2_fun),
            (hashval_vl_itlif,prg_itlif_ctxtlem_3_fun),
            (hashval_vl_while,prg_whl_ctxtlem_1_fun),
            (hashval_vl_while,prg_whl_ctxtlem_2_fun),
            (hashval_vl_itlwhile,prg_itlwhl_ctxtlem_1_fun),
            (hashval_vl_itlwhile,prg_itlwhl_ctxtlem_2_fun),
            (hashval_vl_itlpor,prg_itlpor_ctxtlem_1_fun),
            (hashval_vl_itlpor,prg_itlpor_ctxtlem_2_fun),
            (hashval_vl_itlchoose,prg_itlchs_ctxtlem_1_fun),
            (hashval_vl_itlchoose,prg_itlchs_ctxtlem_2_fun),
            (hashval_vl_fullitlchoose,prg_fullitlchs_ctxtlem_1_fun),
            (hashval_vl_fullitlchoose,prg_fullitlchs_ctxtlem_2_fun),
            (hashval_vl_fullitlchoose,prg_fullitlchs_ctxtlem_3_fun))

   // Context lemmas tried first; the list holds only the let* one.
   val prg_first_ctxtlems : List[Strategy[Tlseq,Tlseq]] =
              List(prg_itllet_ctxtlem)

   // Splitting rules, each fixed by r_to_nhr to a key and a shown name.
   val prg_splits = List[Tlrule[Tlseq,Tlseq]](
            Genrule.r_to_nhr(hashval_vl_exprprog,"exprprog or dis",exprprog_or_dis),
            Genrule.r_to_nhr(hashval_vl_itllet,"let* dis",prg_itllet_dis))
   // Function forms of the same two splits, under the same keys.
   val prg_split_funs =
       List[(Hashval,Tlstate[Tlseq] => Tlstate[Tlseq])](
            (hashval_vl_exprprog,exprprog_or_dis_fun),
            (hashval_vl_itllet,prg_itllet_dis_fun))
   // Builders that take a liveness rule and a safety rule and return an extraction rule; there is
   // one list each for the plain and context forms of live and safe.
   val prg_extract_lives : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_live)
   val prg_extract_lives_ctxt : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_live_ctxt)
   val prg_extract_safes : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_safe)
   val prg_extract_safes_ctxt : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_safe_ctxt)

/* ******************************************************
lemmas for assignments
****************************************************** */

   def prg_asg_app(parasg_progvl : (Prog,List[Xov])) : Expr = {
     // Builds the step formula of a parallel assignment: x' = t for a plain assignment, the choose
     // term applied to x' for a choose assignment, nothing for a random one, and Param.mkprimedeqs
     // equations for unassigned variables. Example: variables [x, y, z] with x := 1 and y random
     // give x' = 1 with the mkprimedeqs equations for z.
     val asgs = parasg_progvl._1.assignlist1
     val vrs = asgs.map((x) => x.vari)
     // Program variables minus the assigned ones, via Primitive.detdifference_eq.
     val restvars = Primitive.detdifference_eq(parasg_progvl._2,vrs)
     val phis = asgs.flatMap(
       asg => asg match {
              case a : Asg => Some(FormulaPattern.Eq(mkprime(a.vari),a.termAsExpr))
              // A random assignment adds no formula, but its variable is still excluded from
              // restvars, so it gets no unchanged equation either.
              case a : Rasg => None
              case a : Casg => Some(mkap(a.chooseterm,List(mkprime(a.vari))))
       })
     val unch_eqs = Param.mkprimedeqs(restvars)
     // mkcon conjoins the assignment part with the unchanged part.
     val tau = mkcon(FormulaFct.mk_conjunction(phis),unch_eqs)
     tau
   }
   // The input pattern pairs the program with $vl2, in the argument order of prg_asg_app; the
   // output pattern is $tau0.
   def prg_asg_sparam(parasg : PatProg, mtau0 : PatExpr, progvl : PatVl) = Param.mksparam_app(PatPair.toPatPair((parasg,progvl)),mtau0,prg_asg_app)
   def prg_asg_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       // Direct form: test and application run at once with no option list, so a failing test
       // fails the whole call. Many _fun methods below have this shape.
       val rulearg = prg_asg0.primr_testfunc(state)
       val rulestate = prg_asg0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_assign_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_assign_dnf_new0.primr_testfunc(state)
       val rulestate = prg_assign_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_assign_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_assign_cnf_new0.primr_testfunc(state)
       val rulestate = prg_assign_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
lemmas for abort
****************************************************** */

   def prg_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_abort0.primr_testfunc(state)
       val rulestate = prg_abort0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_abort_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_abort_dnf_new0.primr_testfunc(state)
       val rulestate = prg_abort_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_abort_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_abort_cnf_new0.primr_testfunc(state)
       val rulestate = prg_abort_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
skp lemmas
****************************************************** */

   def prg_skp_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_skp0.primr_testfunc(state)
       val rulestate = prg_skp0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_skip_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_skip_dnf_new0.primr_testfunc(state)
       val rulestate = prg_skip_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_skip_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_skip_cnf_new0.primr_testfunc(state)
       val rulestate = prg_skip_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
pblocked lemmas
****************************************************** */

   def prg_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_pblocked0.primr_testfunc(state)
       val rulestate = prg_pblocked0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_pblocked_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_pblocked_dnf_new0.primr_testfunc(state)
       val rulestate = prg_pblocked_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_pblocked_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_pblocked_cnf_new0.primr_testfunc(state)
       val rulestate = prg_pblocked_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
lemmas for let*
****************************************************** */

   def prg_itllet_lem_app(in : (Expr,List[Vdecl])) : Expr = {
       // Computes $Env0 for the let lemmas. It keeps each environment conjunct that mentions no
       // declared variable and adds the equation of each non-random declaration. Example: Env x =
       // 1 and y > 0 with the declaration y = x + 1 keeps x = 1, drops y > 0, and adds y's
       // equation from tl_vardecl2eq.
       val (env,vdcls) = in
       val phis0 = env.split_conjunction
       val vls = vdcls.map((x) => x.vari)
       // Conjuncts in which a declared variable is free are dropped, since inside the let that
       // name denotes the local variable.
       val phis = phis0.filter((phi) => Primitive.disjoint_eq(phi.free,vls))
       // Random declarations have no initial value, so they add no equation.
       val eqs = vdcls.filterNot(x => x.rvardeclp).map(x => x.tl_vardecl2eq)
       val env0 = FormulaFct.mk_conjunction(phis ::: eqs)
       env0
   }
   def prg_itllet_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
                              (state : Tlstate[Tlseq]) => {
                                  // Direct form of prg_itllet_lem: down to the premise, apply ruf
                                  // once, lift the single result.
                                  val (downstate,mt) = prg_itllet_lem0.prims_downfun(state)
                                  val rulestate = ruf(downstate)
                                  val upstate = prg_itllet_lem0.prims_upfun(state,mt,rulestate)
                                  upstate }
   def prg_itllet_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
                                 // The path-prefixed primitive strategy is built once per call of
                                 // prg_itllet_ctxtlem_fun and shared by every state that the
                                 // returned function receives.
                                 val pstrat = StrategyFct.prims_path_prefix(List(1),prg_itllet_lem0)
                                 (state : Tlstate[Tlseq]) => {
                                    val (downstate,mt) = pstrat.prims_downfun(state)
                                    val rulestate = ruf(downstate)
                                    val upstate = pstrat.prims_upfun(state,mt,rulestate)
                                    upstate
                                 }
                                }

   def prg_itllet_lem_tau_app(appf : () => Tlstate[Tlseq],i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
       // Runs the subrule's chosen thunk; the goal expression of its result is the new initial
       // value.
       val pstate = appf.apply
       val out = pstate.st_obj
       // Rebuilds the let*: declaration i is replaced by one with the same variable and the new
       // term. The body and the program variables a_vl stay, and the environment is the original
       // env.
       val pxpr = mkvarprogexpr(a_vl,Itllet(kiv.util.Basicfuns.set(i,mkvardecl(vdcl.vari,out.tlseq_expr),prg.vdl),prg.prog))
       val prm = new Tlseq(env,pxpr)
       pstate.setSt_obj(prm)
   }

   def prg_itllet_lem_tau_app_fun(pstate : Tlstate[Tlseq],i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
       // Same as prg_itllet_lem_tau_app for a state already computed, which is what
       // primstrat_itllet_tau_i's up function has.
       val out = pstate.st_obj
       val pxpr = mkvarprogexpr(a_vl,Itllet(kiv.util.Basicfuns.set(i,mkvardecl(vdcl.vari,out.tlseq_expr),prg.vdl),prg.prog))
       val prm = new Tlseq(env,pxpr)
       pstate.setSt_obj(prm)
   }

   def prg_itllet_lem_tau_tst(name : String, i : Int, subrule_f : Tlrule[Tlseq,Tlseq], state : Tlstate[Tlseq]) = {
    // Tests a subrule on the i-th initial value of a let*. The goal must be a let* program
    // formula, i must lie between 1 and the number of declarations, and that declaration must
    // carry a term. The subrule then sees env with that term as its goal.
    val conc = state.st_obj
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    if (!xpr.vlitlletp)
       kiv.util.Basicfuns.fail
    val prg = xpr.prog
    val a_vl = xpr.vl
    val inits = prg.vdl
    // Example: with two declarations, i = 0 or i = 3 calls fail.
    if (i < 1 || inits.length < i)
       kiv.util.Basicfuns.fail
    val vdcl = inits(i - 1)
    // A random declaration has no term to rewrite.
    if (!vdcl.vardeclp)
       kiv.util.Basicfuns.fail
    val tau = vdcl.termAsExpr
    val subconc = new Tlseq(env,tau)
    // r_test returns the subrule's options; each is rewrapped so its thunk also puts the result
    // back into the let*.
    val opts = Genrule.r_test(subrule_f)(state.setSt_obj(subconc))
    opts.map((opt) => {
                 val optname =
                    if (opt._1 == "")
                       name
                    else
                       opt._1
                 (opt._1,() => prg_itllet_lem_tau_app(opt._2,i,env,a_vl,prg,vdcl))
             })
   }

   def primstrat_itllet_tau_i(i : Int) = {
       // Primitive strategy for the i-th initial value. The down function checks the same
       // conditions as prg_itllet_lem_tau_tst and returns env with the term as goal, with an empty
       // match table from Mv.newMVMatch.
       val prims_f = (state : Tlstate[Tlseq]) => {
                   val conc = state.st_obj
                   val env = conc.tlseq_env
                   val xpr = conc.tlseq_expr
                   if (!xpr.vlitlletp)
                      kiv.util.Basicfuns.fail
                   val prg = xpr.prog
                   val inits = prg.vdl
                   if (i < 1 || inits.length < i)
                      kiv.util.Basicfuns.fail
                   val vdcl = inits(i - 1)
                   if (!vdcl.vardeclp)
                      kiv.util.Basicfuns.fail
                   val tau = vdcl.termAsExpr
                   val subconc = new Tlseq(env,tau)
                   (state.setSt_obj(subconc),Mv.newMVMatch)
       }
       // The up function ignores mt and reads env, program and declaration from the old state
       // again; it does not repeat the checks the down function made on that state.
       val partrans_f = (oldstate : Tlstate[Tlseq],mt : HashMap[MVentry,Any], state : Tlstate[Tlseq]) => {
                      val conc = oldstate.st_obj
                      val env = conc.tlseq_env
                      val xpr = conc.tlseq_expr
                      val prg = xpr.prog
                      val a_vl = xpr.vl
                      val inits = prg.vdl
                      val vdcl = inits(i - 1)
                      prg_itllet_lem_tau_app_fun(state,i,env,a_vl,prg,vdcl)
                      }
       // The primitive strategy is keyed by hashval_vl_itllet.
       new Primstrategy(hashval_vl_itllet,prims_f,partrans_f)
    }

   def prg_itllet_lem_tau_i(i : Int) = {
       // The rule name includes i, so options from different initial values can be told apart.
       val name = lformat("let* lem tau ~A",i)
       new Strategy[Tlseq, Tlseq](hashval_vl_itllet,
                    (subrule_f : Tlrule[Tlseq,Tlseq]) =>
                       Genrule.r_make(name,
                                      (state) => prg_itllet_lem_tau_tst(name,i,subrule_f,state),
                                      hashval_vl_itllet))
   }
   // prims_to_sfun turns the primitive strategy into a function from state functions to state
   // functions.
   def prg_itllet_lem_tau_i_fun(i : Int) = StrategyFct.prims_to_sfun(primstrat_itllet_tau_i(i))

   // Context form: reaches the i-th initial value under the path prefix List(0, 0, dec(i), 1).
   def prg_itllet_ctxtlem_tau_i(i : Int) = StrategyFct.s_path_prefix(List(0,0,kiv.util.ListFct.dec(i),1),prg_itllet_lem_tau_i(i))

   def prg_itllet_ctxtlem_tau_i_fun(i : Int) = StrategyFct.prims_to_sfun(StrategyFct.prims_path_prefix(List(0,0,kiv.util.ListFct.dec(i),1),primstrat_itllet_tau_i(i)))
   // Folds over the indices 1 to n of the let*, one function per index from
   // prg_itllet_ctxtlem_tau_i_fun. The functions are joined with sfun_or2 and end in sfun_abort. A
   // goal that is not a let* calls fail before any index is tried. Example: three declarations
   // give the indices 1, 2, 3.
   def prg_itllet_ctxtlem_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = StrategyFct.mkstratfun_fold[Tlseq, Tlseq]((state) => {
                                                                       val left = state.st_obj.tlseq_expr
                                                                       if (!left.vlitlletp)
                                                                          kiv.util.Basicfuns.fail
                                                                       List.range(1,left.prog.vdl.length + 1)},
                                                          prg_itllet_ctxtlem_tau_i_fun,
                                                          (strat1fun,strat2fun) =>
                                                             StrategyFct.sfun_or2(strat1fun,strat2fun),
                                                          (rule) => StrategyFct.sfun_abort(rule)).apply(x0)

   // Strategy over each initial value, joined with s_or2 and ended by s_abort. List.range(1, n +
   // 1) yields 1 to n, and an empty list when the let* has no declarations.
   val prg_itllet_lem_tau : Strategy[Tlseq,Tlseq] =
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_itllet,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlitlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_itllet_lem_tau_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)
   // Same fold over the context strategies prg_itllet_ctxtlem_tau_i.
   val prg_itllet_ctxtlem_tau =
        StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_itllet,
                         (state) => {
                            val left = state.st_obj.tlseq_expr
                            if (!left.vlitlletp)
                               kiv.util.Basicfuns.fail
                               List.range(1,left.prog.vdl.length + 1)},
                          prg_itllet_ctxtlem_tau_i,
                          StrategyFct.s_or2,
                          StrategyFct.s_abort)
   // Uses s_try2 where prg_itllet_lem_tau uses s_or2. It is lazy because prg_itllet_simp_tau reads
   // it earlier in the object.
   lazy val prg_itllet_traverse_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_itllet,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlitlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_itllet_lem_tau_i,
                        StrategyFct.s_try2,
                        StrategyFct.s_abort)
   // Function form of prg_itllet_traverse_tau, with sfun_try2 as the join.
   def prg_itllet_traverse_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = StrategyFct.mkstratfun_fold[Tlseq, Tlseq]((state) => {
                                                                       val left = state.st_obj.tlseq_expr
                                                                       if (!left.vlitlletp)
                                                                          kiv.util.Basicfuns.fail
                                                                       List.range(1,left.prog.vdl.length + 1)},
                                                          prg_itllet_lem_tau_i_fun,
                                                          (strat1fun,strat2fun) =>
                                                             StrategyFct.sfun_try2(strat1fun,strat2fun),
                                                         (rule) => StrategyFct.sfun_abort(rule)).apply(x0)

   def prg_itllet_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
                       val rulearg = prg_itllet_dis0.primr_testfunc(state)
                       val rulestate = prg_itllet_dis0.primr_appfunc(state,rulearg)
                       rulestate
                     }

   // The input pattern ($vdl, ($vl2, $alpha)) and the output pattern ($vl, (($tau, $vl1), ($beta,
   // $tau1))) mirror the tuple types of prg_anylet_param_app, which mksparam_state_app runs with
   // the whole state.
   def sparam_anylet(mvdlmv : PatVdl,mvl2 : PatVl, malpha : PatProg,mvl : PatVl, mtau : PatExpr,mvl1 : PatVl, mbeta : PatProg,mtau1 : PatExpr) = Param.mksparam_state_app(PatPair.toPatPair((mvdlmv,new PatPair(mvl2,malpha))),PatPair.toPatPair((mvl,new PatPair(new PatPair(mtau,mvl1),new PatPair(mbeta,mtau1)))),prg_anylet_param_app)

   // renames the declared variables apart from the program and the initial values,
   // and builds the equations for the initial values and for the renamed variables
   def prg_anylet_param_app(state : Tlstate[(List[Vdecl],(List[Xov],Prog))]) : Tlstate[(List[Xov],((Expr,List[Xov]),(Prog,Expr)))] = {
    // Example: declarations x = a and y random, with fresh names x0 and y0, give tau x0 = a and
    // tau1 the conjunction of x0' = x0'' and y0' = y0''. beta is the program with x, y renamed to
    // x0, y0, and vl1 is the program variables followed by x0, y0.
    val (vdecls,(progvl,alpha)) = state.st_obj
    val xs = vdecls.map(_.vari)
    // Names to avoid: the program variables, every variable of alpha, and the variables of the
    // initial values; forbs is the same set.
    val pats = Primitive.detunion_eq(Primitive.detunion_eq(progvl,alpha.vars),Vars.vars_exprlist(Primitive.FlatMap((vd : Vdecl) => if (vd.vardeclp) List(vd.termAsExpr) else Nil,vdecls)))
    val forbs = pats
    val newxs = DefNewSig.new_xov_list(xs,pats,forbs,true)
    // The fresh variables must be flexible; otherwise a Typeerror is thrown instead of a rule
    // failure.
    if (newxs.exists((x) => x.statxovp))
       throw Typeerror("nonflexible variables in prg_anylet_param_app")
    // Renaming is done on the whole program formula, and then the program part is taken back out.
    val beta = (mkvarprogexpr(progvl,alpha).replace(xs,newxs,true)).prog.asInstanceOf[Prog]
    val tau = FormulaFct.mk_conjunction(Primitive.FlatMap2((vd : Vdecl,newx : Xov) => if (vd.vardeclp) List(FormulaPattern.Eq(newx,vd.termAsExpr)) else Nil,vdecls,newxs))
    val tau1 = FormulaFct.mk_conjunction(newxs.map((v) => FormulaPattern.Eq(mkprime(v),mkdprime(v))))
    // detunion_eq keeps the original program variables first, then adds the fresh ones.
    val varl1 = (Primitive.detunion_eq(progvl,newxs))
    state.setSt_obj((newxs,((tau,varl1),(beta,tau1))))
  }

   def prg_itllet_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet0.primr_testfunc(state)
       val rulestate = prg_itllet0.primr_appfunc(state,rulearg)
       rulestate
   }

   // Weakening rule for liveness. Its parameter joins prg_itllet_live_tst on ($vdl, ($vl, $tau))
   // with sparam_quant over $vl, whose output patterns name $vl0, $tau0 and $phi0.
   lazy val prg_itllet_live0 = Genrule.primr_weakenp(OperatorFct.primr_pmlem("let* live",parsedvalue4479,Param.sparam_and(Param.mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv,new PatPair(GlobalSig.vlmv,GlobalSig.taumv))),prg_itllet_live_tst),Param.sparam_quant(GlobalSig.vlmv,parsedvalue4480,parsedvalue4481,GlobalSig.vl0mv,parsedvalue4482))))
   // Passes only when no declared local occurs among the quantified variables or in tau. Example:
   // locals [y] with tau mentioning y fail; tau over x alone passes.
   def prg_itllet_live_tst(in : (List[Vdecl],(List[Xov],Expr))) : Boolean = {
                    val (vds,(vls,tau)) = in
                    val locs = vds.map(_.vari)
                    Primitive.disjoint_eq(Primitive.detunion_eq(vls,tau.vars),locs)}
   def prg_itllet_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {val rulearg = prg_itllet_live0.primr_testfunc(state)
                             val rulestate = prg_itllet_live0.primr_appfunc(state,rulearg)
                             rulestate}

   // Strengthening rule for safety, with the same test as the live rule.
   lazy val prg_itllet_safe0 = Genrule.primr_strengthenp(OperatorFct.primr_pmlem("let* safe",parsedvalue4483,Param.sparam_and(Param.mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv,new PatPair(GlobalSig.vlmv,GlobalSig.taumv))),prg_itllet_live_tst),Param.sparam_quant(GlobalSig.vlmv,parsedvalue4484,parsedvalue4485,GlobalSig.vl0mv,parsedvalue4486))))
   def prg_itllet_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {val rulearg = prg_itllet_safe0.primr_testfunc(state)
                             val rulestate = prg_itllet_safe0.primr_appfunc(state,rulearg)
                             rulestate}
   // True for a declaration that carries a term which is not a single static variable.
   def prg_complex_vardeclp(vdcl : Vdecl) = 
    !(vdcl.rvardeclp) && !(vdcl.termAsExpr.statxovp)
   // Replaces the term of a non-random declaration by the value that m pairs with its variable.
   // orl returns vdcl unchanged when the block fails, as it does for a random declaration.
   def prg_vardecl_subst_term(vdcl : Vdecl, m : List[(Xov,Expr)]) : Vdecl = 
      kiv.util.Basicfuns.orl({ if (vdcl.rvardeclp) kiv.util.Basicfuns.fail
                               val y = vdcl.vari
                               mkvardecl(vdcl.vari,kiv.util.ListFct.assocsnd(y,m)) },
                             vdcl)

   def prg_itllet_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_false0.primr_testfunc(state)
       val rulestate = prg_itllet_false0.primr_appfunc(state,rulearg)
       rulestate
   }

   // True only for a program with no declarations.
   def prg_vdl_empty_tst(in : Prog) : Boolean = in.vdl.isEmpty
   def prg_vdl_empty_sparam(mvlet : PatProg) = Param.mksparam_tst(mvlet,prg_vdl_empty_tst)
   def prg_itllet_empty_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_empty0.primr_testfunc(state)
       val rulestate = prg_itllet_empty0.primr_appfunc(state,rulearg)
       rulestate
   }

   // Merges declarations: outer ones redeclared by the inner list are dropped, and the inner list
   // follows. Example: [x = 1, y = 2] and [y = 3] give [x = 1, y = 3].
   def prg_itllet_contract_app(vdcls1 : List[Vdecl],vdcls2 : List[Vdecl]) : List[Vdecl] = {
    val vdcls2_vs = vdcls2.map((x) => x.vari)
    val vdcls = vdcls1.filterNot((vdcl) => vdcls2_vs.contains(vdcl.vari))
    vdcls ::: vdcls2
   }

   // Fails when an inner initial value mentions an outer-declared variable, since after the merge
   // that name would read a different binding. Example: outer [x = 1] with inner [y = x] fails.
   // Otherwise it returns the merge as a thunk.
   def prg_itllet_contract_tst(in : (List[Vdecl],List[Vdecl])) : () => List[Vdecl] = {
    val (vdcls1,vdcls2) = in
    val vdcls1_vs = vdcls1.map((x) => x.vari)
    // Random inner declarations have no term and are skipped.
    val inits2_vs = Primitive.FlatMap((x : Expr) => x.free,(vdcls2.filterNot((x) => x.rvardeclp).map((x) => x.termAsExpr)))
    if (!Primitive.disjoint_eq(vdcls1_vs,inits2_vs))
       kiv.util.Basicfuns.fail
    () => prg_itllet_contract_app(vdcls1,vdcls2)
  }
   
   def prg_itllet_contract_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_contract0.primr_testfunc(state)
       val rulestate = prg_itllet_contract0.primr_appfunc(state,rulearg)
       rulestate
   }

   // Function form of prg_itllet_simp_tau.
   def prg_itllet_simp_tau_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = prg_itllet_traverse_tau_fun(PropSimp.prop_simplifier_ext_fun)(x0)

   // The test rejects a literal true and accepts only a static tau.
   lazy val prg_itllet_const0 = OperatorFct.primr_pmlem("let* const",parsedvalue4495,Param.mksparam_tst(GlobalSig.taumv,(phi : Expr) => !phi.truep && phi.tl_staticp))
   def prg_itllet_const_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_const0.primr_testfunc(state)
       val rulestate = prg_itllet_const0.primr_appfunc(state,rulearg)
       rulestate
   }

   // Applies prg_itllet_lem with live_f on the premise, then prg_itllet_live, in sequence under
   // r_seq2.
   def prg_itllet_extract_live(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract live",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_lem,live_f),
                                                      prg_itllet_live
                                                  ))
   // Same as the live extraction, with the context lemma at path 1.
   def prg_itllet_extract_live_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract live ctxt",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_ctxtlem,live_f),
                                                      prg_itllet_live
                                                  ))
   // Safety form: prg_itllet_lem with safe_f, then prg_itllet_safe.
   def prg_itllet_extract_safe(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract safe",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_lem,safe_f),
                                                      prg_itllet_safe
                                                  ))

   // Safety form with the context lemma at path 1.
   def prg_itllet_extract_safe_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract safe ctxt",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_ctxtlem,safe_f),
                                                      prg_itllet_safe
                                                  ))

/* ******************************************************
lemmas for 'let'
****************************************************** */

   def prg_let_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
                           (state : Tlstate[Tlseq]) => {
                               // Direct form of prg_let_lem.
                               val (downstate,mt) = prg_let_lem0.prims_downfun(state)
                               val rulestate = ruf(downstate)
                               val upstate = prg_let_lem0.prims_upfun(state,mt,rulestate)
                               upstate }

   // Per-initial-value strategy for let, the let version of prg_itllet_lem_tau; vlletp selects let
   // goals.
   val prg_let_lem_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_let,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_let_lem_tau_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   // Context form of prg_let_lem_tau.
   val prg_let_ctxtlem_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_let,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_let_ctxtlem_tau_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   // s_try2 fold for let; lazy because prg_let_simp_tau reads it earlier in the object.
   lazy val prg_let_traverse_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_let,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_let_lem_tau_i,
                        StrategyFct.s_try2,
                        StrategyFct.s_abort)

   // Same test as prg_itllet_const0; lazy because prg_let_const reads it earlier in the object.
   lazy val prg_let_const0 = OperatorFct.primr_pmlem("let const",parsedvalue4395,Param.mksparam_tst(GlobalSig.taumv,(phi : Expr) => !phi.truep && phi.tl_staticp))

/* ******************************************************
lemmas for call
****************************************************** */

   val prg_call_lem_val : Strategy[Tlseq,Tlseq] = 
       // Per-value-parameter strategy for calls: the indices run from 1 to the number of value
       // parameters, joined with s_or2; evlcallp selects call goals.
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_call,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.evlcallp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.apl.avalueparams.length + 1)
                        },
                        prg_call_lem_val_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   val prg_call_ctxtlem_val : Strategy[Tlseq,Tlseq] = 
       // Context form of prg_call_lem_val.
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_call,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.evlcallp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.apl.avalueparams.length + 1)
                        },
                        prg_call_ctxtlem_val_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   val prg_call_traverse_val : Strategy[Tlseq,Tlseq] = 
       // s_try2 fold over the call's value parameters.
       StrategyFct.Strategy_fold[Tlseq, Tlseq](hashval_vl_call,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.evlcallp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.apl.avalueparams.length +  1)
                        },
                        prg_call_lem_val_i,
                        StrategyFct.s_try2,
                        StrategyFct.s_abort)
  import Genrule._
  import StrategyFct._
  import OperatorFct._
  import PropSimp._

def prg_let_dis_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_dis0.primr_testfunc(state)
   val rulestate = prg_let_dis0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_let_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let0.primr_testfunc(state)
   val rulestate = prg_let0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_let_to_itllet_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_to_itllet0.primr_testfunc(state)
   val rulestate = prg_let_to_itllet0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* let ctxtlem
**************************************************************************/

def prg_let_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
{
    // Direct context form of prg_let_lem at path List(1); the prefixed strategy is built once per
    // call.
    val pstrat = prims_path_prefix(List(1), prg_let_lem0)
    state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
}

/*************************************************************************
* let traverse
**************************************************************************/

def prg_let_traverse_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
   // Function form of prg_let_traverse_tau; a goal that is not a let calls fail, and otherwise the
   // indices are returned.
   mkstratfun_fold[Tlseq, Tlseq]((state:Tlstate[Tlseq]) =>
      {  
         val left = state.st_obj.tlseq_expr
         if (!left.vlletp) Basicfuns.fail
         else List.range(1,left.prog.vdl.length+1)
      }, prg_let_lem_tau_i_fun, sfun_try2, sfun_abort[Tlseq])(ruf)

/*************************************************************************
* let ctxtlem tau 
**************************************************************************/

def prg_let_ctxtlem_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
   // Function form of prg_let_ctxtlem_tau, joined with sfun_or2.
   mkstratfun_fold[Tlseq, Tlseq]((state:Tlstate[Tlseq]) =>
      {  
         val left = state.st_obj.tlseq_expr
         if (!left.vlletp) Basicfuns.fail
         else List.range(1,left.prog.vdl.length+1)
      }, prg_let_ctxtlem_tau_i_fun, sfun_or2, sfun_abort[Tlseq])(ruf)

/*************************************************************************
* let ctxtlem tau i
**************************************************************************/

// the i-th initial value sits at path 0, 0, i-1, 1
def prg_let_ctxtlem_tau_i(i: Int): Strategy[Tlseq,Tlseq] =
      // Wraps prg_let_lem_tau_i under that path prefix.
      s_path_prefix(List(0, 0, ListFct.dec(i), 1), prg_let_lem_tau_i(i))

def prg_let_ctxtlem_tau_i_fun(i: Int): (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]) = 
      prims_to_sfun(prims_path_prefix(List(0, 0, ListFct.dec(i), 1), primstrat_let_tau_i(i)))

/*************************************************************************
* let lem tau i
**************************************************************************/

def prg_let_lem_tau_app(appf: () => Tlstate[Tlseq], i: Int, env:Expr, a_vl:List[Xov], prg:PExpr, vdcl:Vdecl): Tlstate[Tlseq] = {
      // Like prg_itllet_lem_tau_app, but rebuilds a Let.
      val pstate = appf()
      val out = pstate.st_obj
      val pxpr = ExprConstrs.mkvarprogexpr(a_vl, Let(Basicfuns.set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
      val prm = Tlseq(env, pxpr)
      pstate.setSt_obj(prm)
   }

/**
 * Variant that takes a finished state; the up function of primstrat_let_tau_i uses it.
 */
def prg_let_lem_tau_app_fun(pstate:Tlstate[Tlseq], i: Int, env:Expr, a_vl:List[Xov], prg:PExpr, vdcl:Vdecl): Tlstate[Tlseq] = {
      val out = pstate.st_obj
      val pxpr = ExprConstrs.mkvarprogexpr(a_vl, Let(Basicfuns.set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
      val prm = Tlseq(env, pxpr)
      pstate.setSt_obj(prm)
   }

// tests the subrule on the i-th initial value of the let
def prg_let_lem_tau_tst(name: String, i: Int, subrule_f: Tlrule[Tlseq,Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] =
  {
      // Same checks as prg_itllet_lem_tau_tst, for let goals.
      val conc = state.st_obj
      val env= conc.tlseq_env
      val xpr = conc.tlseq_expr
      if (!xpr.vlletp) Basicfuns.fail

      val prg = xpr.prog
      val a_vl = xpr.vl
      val inits = prg.vdl
      if (i < 1 || inits.length < i) Basicfuns.fail
      val vdcl = inits(i-1)
      if (!vdcl.vardeclp) Basicfuns.fail
      val tau = vdcl.termAsExpr

      val subconc = Tlseq(env, tau)

      // The subrule's options are rewrapped so that each thunk puts its result back as the new
      // i-th initial value.
      val opts = r_test(subrule_f, state.setSt_obj(subconc))
      opts.map(opt =>
      {
          val optname = if (opt._1 == "") name else opt._1
          ( opt._1, () => prg_let_lem_tau_app(opt._2, i, env, a_vl, prg, vdcl))
      })

  }

def primstrat_let_tau_i(i: Int): Primstrategy[Tlseq,Tlseq] = 
         // The down function checks the let goal and the index and returns env with the term; the
         // up function rebuilds the let from the old state.
         new Primstrategy(Hashval.hashval_vl_let, (state: Tlstate[Tlseq]) => 
  {
      val conc = state.st_obj
      val env= conc.tlseq_env
      val xpr = conc.tlseq_expr
      if (!xpr.vlletp) Basicfuns.fail

      val prg = xpr.prog
      val inits = prg.vdl
      if (i < 1 || inits.length < i) Basicfuns.fail
      val vdcl = inits(i-1)
      if (!vdcl.vardeclp) Basicfuns.fail
      val tau = vdcl.termAsExpr

      val subconc = Tlseq(env, tau)
      (state.setSt_obj(subconc), Mv.newMVMatch)
   }
, (oldstate: Tlstate[Tlseq], mt: HashMap[MVentry, Any], state: Tlstate[Tlseq]) =>
  {
      val conc = oldstate.st_obj
      val env= conc.tlseq_env
      val xpr = conc.tlseq_expr
      val prg = xpr.prog
      val a_vl = xpr.vl
      val inits = prg.vdl
      val vdcl = inits(i-1)
      prg_let_lem_tau_app_fun(state, i, env, a_vl, prg, vdcl)
   }
)

def prg_let_lem_tau_i(i: Int): Strategy[Tlseq,Tlseq] = 
{ val name = Prettyprint.lformat("let lem tau ~A", i)
         // The built rule is named with i and keyed by hashval_vl_let.
         new Strategy(Hashval.hashval_vl_let, (subrule_f : Tlrule[Tlseq,Tlseq]) =>
            r_make(name, prg_let_lem_tau_tst(name, i, subrule_f, _)
, Hashval.hashval_vl_let))
}

def prg_let_lem_tau_i_fun(i: Int): (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]) =
      prims_to_sfun(primstrat_let_tau_i(i))

/*************************************************************************
* let remains
**************************************************************************/

def prg_let_simp_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_let_traverse_tau_fun(prop_simplifier_ext_fun)(state)

def prg_let_false_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_false0.primr_testfunc(state)
   val rulestate = prg_let_false0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_let_empty_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_empty0.primr_testfunc(state)
   val rulestate = prg_let_empty0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* itllet let contract
**************************************************************************/

// declarations of vdcls1 that vdcls2 redeclares are dropped
def prg_itllet_let_contract_app(vdcls1: List[Vdecl], vdcls2: List[Vdecl]): List[Vdecl] =
{
    // Same merge as prg_itllet_contract_app.
    val vdcls2_vs = vdcls2.map(_.vari)
    val vdcls = vdcls1.filterNot(vdcl => vdcls2_vs.contains(vdcl.vari))
    vdcls ::: vdcls2
}

def prg_itllet_let_contract_tst(in: (List[Vdecl], List[Vdecl])): () => List[Vdecl] =
{
    // Same clash test as prg_itllet_contract_tst, for a let inside a let*.
    val vdcls1 = in._1
    val vdcls2 = in._2
    val vdcls1_vs = vdcls1.map(_.vari)
    val inits2_vs = Primitive.FlatMap((expr: Expr) => expr.free, vdcls2.filterNot(_.rvardeclp).map(_.termAsExpr))
    if (!Primitive.disjoint_eq(vdcls1_vs, inits2_vs)) Basicfuns.fail
    () => prg_itllet_let_contract_app(vdcls1, vdcls2)
}

def prg_itllet_let_contract_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_itllet_let_contract0.primr_testfunc(state)
   val rulestate = prg_itllet_let_contract0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_let_const_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_const0.primr_testfunc(state)
   val rulestate = prg_let_const0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_last_let_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_last_let0.primr_testfunc(state)
   val rulestate = prg_last_let0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* let extract
**************************************************************************/

def prg_let_extract_live(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   // Converts let to let* first, then runs the let* live extraction.
   r_set_name("let extract live",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_lem, live_f), prg_itllet_live)))

def prg_let_extract_live_ctxt(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   r_set_name("let extract live ctxt",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_ctxtlem, live_f), prg_itllet_live)))

def prg_let_extract_safe(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   // Converts let to let* first, then runs the let* safe extraction.
   r_set_name("let extract safe",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_lem, safe_f), prg_itllet_safe)))

def prg_let_extract_safe_ctxt(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   r_set_name("let extract safe ctxt",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_ctxtlem, safe_f), prg_itllet_safe)))

/**
 * Direct forms of the or* lemmas follow, each a single pass of down, ruf and up.
 */
def prg_itlpor_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_itlpor_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlpor_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_itlpor_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   // Prefixed strategy built once per call, at path List(0).
   val pstrat = prims_path_prefix(List(0), prg_itlpor_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlpor_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_itlpor_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlpor_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_itlpor_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_itlpor_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlpor_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_itlpor0.primr_testfunc(state)
   val rulestate = prg_itlpor0.primr_appfunc(state, rulearg)
   rulestate
}

/**
 * Direct forms of the plain or lemmas, paths 0 and 1.
 */
def prg_por_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_por_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_por_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_por_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(0), prg_por_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_por_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_por_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_por_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_por_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_por_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_por_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_por0.primr_testfunc(state)
   val rulestate = prg_por0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_last_por_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_last_por0.primr_testfunc(state)
   val rulestate = prg_last_por0.primr_appfunc(state, rulearg)
   rulestate
}

def exprprog_or_dis_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = exprprog_or_dis0.primr_testfunc(state)
   val rulestate = exprprog_or_dis0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_pl_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_pl0.primr_testfunc(state)
   val rulestate = prg_pl0.primr_appfunc(state, rulearg)
   rulestate
}

/**
 * Direct forms of the choose* lemmas, paths 1 and 2.
 */
def prg_itlchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_itlchs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlchs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_itlchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_itlchs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_itlchs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlchs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_itlchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_itlchs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_itlchs0.primr_testfunc(state)
   val rulestate = prg_itlchs0.primr_appfunc(state, rulearg)
   rulestate
}

/**
 * Function form of prg_itlchslet.
 */
def prg_itlchslet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
  OperatorFct.rfun_post2(prg_itlchs_fun, PropBasic.prop_dis_noenv_lem_1_fun(prg_itllet_fun))(state)

/**
 * Direct forms of the full choose* lemmas, paths 1, 2 and 3.
 */
def prg_fullitlchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_fullitlchs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullitlchs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_fullitlchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_fullitlchs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullitlchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullitlchs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullitlchs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_fullitlchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_fullitlchs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullitlchs_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullitlchs_lem_30.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullitlchs_lem_30.prims_upfun(state, mt, rulestate)
}

def prg_fullitlchs_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(3), prg_fullitlchs_lem_30)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullitlchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_fullitlchs0.primr_testfunc(state)
   val rulestate = prg_fullitlchs0.primr_appfunc(state, rulearg)
   rulestate
}

/**
 * Direct forms of the choose lemmas, paths 1 and 2.
 */
def prg_chs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_chs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_chs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_chs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_chs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_chs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_chs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_chs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_chs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_chs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

/**
 * Makes each chosen variable a random declaration, so the let* introduces it with no initial
 * value. Example: [x, y] gives [Rvardecl(x), Rvardecl(y)].
 */
def prg_chs_app(vl:List[Xov]) : List[Vdecl] = 
{
    val vdl0 = vl.map(x => Rvardecl(x))
    vdl0
}

def prg_chs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_chs0.primr_testfunc(state)
   val rulestate = prg_chs0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_chslet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
  // Function form of prg_chslet.
  OperatorFct.rfun_post2(prg_chs_fun, PropBasic.prop_dis_noenv_lem_1_fun(OperatorFct.rfun_seq2(prg_let_to_itllet_fun, prg_itllet_fun)))(state)

def prg_fullchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_fullchs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullchs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_fullchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_fullchs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullchs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullchs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_fullchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_fullchs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullchs_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullchs_lem_30.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullchs_lem_30.prims_upfun(state, mt, rulestate)
}

def prg_fullchs_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(3), prg_fullchs_lem_30)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_fullchs0.primr_testfunc(state)
   val rulestate = prg_fullchs0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_last_fullchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_last_fullchs0.primr_testfunc(state)
   val rulestate = prg_last_fullchs0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* atomic
**************************************************************************/

def prg_atomic_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   // Direct form of the atomic rule.
   val rulearg = prg_atomic_ptl_rule.primr_testfunc(state)
   val rulestate = prg_atomic_ptl_rule.primr_appfunc(state, rulearg)
   rulestate
}

/**
 * Computes the atomic parameters. Example: vl2 = [x], fresh flexible x0 and static X. beta assigns
 * X := x and runs alpha with x renamed to X. psi is the diamond of beta with equations between X
 * and x0, and parasg assigns x := x0.
 */
def param_atomic_app(in_tl_state : Tlstate[(List[Xov],Prog)]) : Tlstate[((Prog,List[Xov]),(Expr,Prog))] = {
         val (vl2, alpha) = in_tl_state.st_obj
         // Names to avoid: the program variables and every variable of alpha; forbs is the same
         // list.
         val pats = vl2 ++ alpha.vars
         val forbs = pats;
            val new_flex_vars = DefNewSig.new_xov_list(vl2, pats, forbs, true);
            // The static copies come from Variables.get_new_static_vars_if_needed, given the
            // state's variables and its device info.
            val new_stat_vars = Variables.get_new_static_vars_if_needed(vl2, in_tl_state.st_vars,  alpha.allvars, in_tl_state.st_devinfo);

			// Comp puts the copy assignments before the renamed alpha, so beta starts from the
			// current values of vl2.
			val beta = Comp(Parasg1(Primitive.Map2((x: Xov, y: Expr) => Asg(x, y), new_stat_vars, vl2)), alpha.replace_prog(vl2, new_stat_vars,  true));
			val beta_psi = Diae(beta, Exprfuns.mk_con_equation(new_stat_vars, new_flex_vars), ExceptionSpecification.default_dia);
			val parasg = Parasg1(Primitive.Map2((x: Xov, y: Expr) => Asg(x, y), vl2, new_flex_vars));
			// The result tuple order matches sparam_atomic's output pattern: (beta, vl), then
			// (psi, parasg).
			in_tl_state.setSt_obj(((beta, new_flex_vars), (beta_psi, parasg)))
		}

// inputs: vl2 and alpha; outputs: the program beta with the new flexible variables,
// and the formula psi with the parallel assignment to the new flexible variables
def sparam_atomic(in_vl2: PatVl, in_alpha: PatProg, out_beta: PatProg, out_vl: PatVl, out_psi: PatExpr, out_parasg: PatProg): Tlstate[HashMap[MVentry, Any]]=>(() => Tlstate[HashMap[MVentry, Any]]) = 
{
    // The input pattern pairs $vl2 with $alpha, in the tuple order that param_atomic_app reads.
    val in_pat = new PatPair(in_vl2, in_alpha);
    val out_pat = new PatPair(new PatPair(out_beta, out_vl), new PatPair(out_psi, out_parasg));
    val spat = mksparam_state_app(in_pat,out_pat,param_atomic_app);
    spat
}

/**
 * Direct forms of the if lemmas; their ctxt versions use paths 0, 1 and 2.
 */
def prg_if_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_if_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_if_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_if_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(0), prg_if_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

  def prg_if_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_if_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_if_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_if_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), prg_if_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_if_lem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_if_lem_30.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_if_lem_30.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_if_ctxtlem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), prg_if_lem_30)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if0.primr_testfunc(state)
    val rulestate = prg_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  def prg_if_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if_true_10.primr_testfunc(state)
    val rulestate = prg_if_true_10.primr_appfunc(state, rulearg)
    rulestate
  }
  def prg_if_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if_false_10.primr_testfunc(state)
    val rulestate = prg_if_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_if_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_if_fun(x0)
  def prg_if_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if_cnf_new0.primr_testfunc(state)
    val rulestate = prg_if_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_if_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Function form of prg_if_posneg.
    rfun_pre2(prg_if_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or2(rfun_post2(prg_if_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_if_false_1_fun, r_progexpr_elim_fun))
    )(x0)

  def prg_if_simp_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Function form of prg_if_simp, with prg_if_dnf_new_fun as the third choice.
    rfun_pre2(prg_if_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or1(List[Tlstate[Tlseq]=>Tlstate[Tlseq]](
	rfun_post2(prg_if_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_if_false_1_fun, r_progexpr_elim_fun),
	prg_if_dnf_new_fun
      ))
    )(x0)
  def prg_itlif_lem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlif_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlif_lem_10.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_ctxtlem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(0), prg_itlif_lem_10)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlif_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlif_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), prg_itlif_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_lem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlif_lem_30.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlif_lem_30.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_ctxtlem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), prg_itlif_lem_30)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif0.primr_testfunc(state)
    val rulestate = prg_itlif0.primr_appfunc(state, rulearg)
    rulestate
  }
  def prg_itlif_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif_true_10.primr_testfunc(state)
    val rulestate = prg_itlif_true_10.primr_appfunc(state, rulearg)
    rulestate
  }
  def prg_itlif_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif_false_10.primr_testfunc(state)
    val rulestate = prg_itlif_false_10.primr_appfunc(state, rulearg)
    rulestate
  }
  
  def prg_itlif_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_itlif_fun(x0)
  def prg_itlif_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif_cnf_new0.primr_testfunc(state)
    val rulestate = prg_itlif_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_itlif_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Function form of prg_itlif_posneg.
    rfun_pre2(prg_itlif_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or2(rfun_post2(prg_itlif_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_itlif_false_1_fun, r_progexpr_elim_fun))
    )(x0)

  def prg_itlif_simp_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_pre2(prg_itlif_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or1(List[Tlstate[Tlseq]=>Tlstate[Tlseq]](
	rfun_post2(prg_itlif_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_itlif_false_1_fun, r_progexpr_elim_fun), 
	prg_itlif_dnf_new_fun))
    )(x0)
  // Direct forms of the while lemmas; their ctxt versions use paths 0 and 1.
  def prg_whl_lem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_whl_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_whl_lem_10.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_whl_ctxtlem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(0), prg_whl_lem_10)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  // Lemma 2 of while as a primitive strategy; prg_whl_lem_2 further down wraps it.
  val prg_whl_lem_20 = prims_lem[Tlseq, Tlseq]("whl lem 2", parsedvalue4523)
  def prg_whl_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_whl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_whl_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_whl_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), prg_whl_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  // The raw while unfolding; prg_whl turns it into a rule.
  val prg_whl0 = primr_mlem("while", parsedvalue4524)
  def prg_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_whl0.primr_testfunc(state)
    val rulestate = prg_whl0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Last-state rule for while, built by prop_primmlem_pre.
  val prg_last_whl0 = prop_primmlem_pre("last while", parsedvalue4525)
  def prg_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_last_whl0.primr_testfunc(state)
    val rulestate = prg_last_whl0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_while_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_whl_fun(x0)
  
  // Unfolds while with rfun_dnfp, then reaches into the result through prop_dis_lem_1_fun,
  // prop_con_lem_2_fun and itl_comp_lem_fun, and runs prop_simplifier_fun there.
  def prg_while_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(rfun_dnfp(prg_while_dnf_new_fun),
      prop_dis_lem_1_fun(prop_con_lem_2_fun(itl_comp_lem_fun(prop_simplifier_fun))))(x0)

  // Rewrites while by the lemma taken from SeqprogsLemmas.
  val prg_whl_if0 = primr_mlem("whl if", parsedvalue4526)
  def prg_whl_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_whl_if0.primr_testfunc(state)
    val rulestate = prg_whl_if0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_while_posneg_h_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Rewrites while with prg_whl_if_fun, then settles the resulting if with prg_if_posneg_fun.
    rfun_seq2(prg_whl_if_fun, prg_if_posneg_fun)(x0)

  def prg_while_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = 
    // Then simplifies the result through itl_comp_lem_fun.
    rfun_post2(prg_while_posneg_h_fun, itl_comp_lem_fun(prop_simplifier_fun))(x0)

  // Lemma 1 of while*, from SeqprogsLemmas; paths 0 and 1 in the ctxt forms.
  val prg_itlwhl_lem_10 = prims_lem[Tlseq, Tlseq]("itlwhl lem 1", parsedvalue4527)
  def prg_itlwhl_lem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlwhl_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlwhl_lem_10.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlwhl_ctxtlem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(0), prg_itlwhl_lem_10)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  val prg_itlwhl_lem_20 = prims_lem[Tlseq, Tlseq]("itlwhl lem 2", parsedvalue4528)
  def prg_itlwhl_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlwhl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlwhl_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlwhl_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), prg_itlwhl_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  // The raw while* unfolding.
  val prg_itlwhl0 = primr_mlem("itlwhile", parsedvalue4529)
  def prg_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlwhl0.primr_testfunc(state)
    val rulestate = prg_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Rule for a state known not to be last, built by prop_primmlem_pre.
  val prg_nlast_itlwhl0 = prop_primmlem_pre("not last itlwhl", parsedvalue4530)
  def prg_nlast_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_nlast_itlwhl0.primr_testfunc(state)
    val rulestate = prg_nlast_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Last-state rule for while*.
  val prg_last_itlwhl0 = prop_primmlem_pre("last itlwhl", parsedvalue4531)
  def prg_last_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_last_itlwhl0.primr_testfunc(state)
    val rulestate = prg_last_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_itlwhile_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_itlwhl_fun(x0)

  // while* counterpart of prg_while_dnf_fun, with the same chain of lemma functions.
  def prg_itlwhile_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(rfun_dnfp(prg_itlwhile_dnf_new_fun),
      prop_dis_lem_1_fun(prop_con_lem_2_fun(itl_comp_lem_fun(prop_simplifier_fun))))(x0)

  val prg_itlwhl_if0 = primr_mlem("itlwhl if", parsedvalue4532)
  def prg_itlwhl_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlwhl_if0.primr_testfunc(state)
    val rulestate = prg_itlwhl_if0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_itlwhile_posneg_h_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Rewrites while* with prg_itlwhl_if_fun, then settles the if* with prg_itlif_posneg_fun.
    rfun_seq2(prg_itlwhl_if_fun, prg_itlif_posneg_fun)(x0)

  def prg_itlwhile_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = 
    rfun_post2(prg_itlwhile_posneg_h_fun, itl_comp_lem_fun(prop_simplifier_fun))(x0)

  def prg_call_lem_val_app(appf: ()=>Tlstate[Tlseq], i: Int, env: Expr, prg: Call, prgvl: List[Xov]): Tlstate[Tlseq] = {
    // Runs the subrule's thunk and puts its goal expression in place of value parameter i; the var
    // and out parameters stay.
    val pstate = appf()
    val out = pstate.st_obj
    val pxpr = mkvarprogexpr(prgvl, mkcall(prg.proc, mkapl(set(i, out.tlseq_expr, prg.apl.avalueparams), prg.apl.avarparams, prg.apl.aoutparams)))
    val prm = Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  // Variant that takes a finished state; the up function of primstrat_prg_call_ctxtlem_val_i uses
  // it.
  def prg_call_lem_val_app_fun(pstate: Tlstate[Tlseq], i: Int, env: Expr, prg: PExpr, prgvl: List[Xov]): Tlstate[Tlseq] = {
    val out = pstate.st_obj
    val pxpr = mkvarprogexpr(prgvl, mkcall(prg.proc, mkapl(set(i, out.tlseq_expr, prg.apl.avalueparams), prg.apl.avarparams, prg.apl.aoutparams)))
    val prm = Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  def prg_call_lem_val_tst(name: String, i: Int, subrule_f: Tlrule[Tlseq, Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    // Tests a subrule on value parameter i of a call. The goal must be a call program formula and
    // i must lie between 1 and the number of value parameters. Example: with value parameters a
    // and b and i = 2, the subrule sees env with b as its goal.
    val conc = state.st_obj
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    if (!xpr.evlcallp) fail
    // evlcallp has passed, so the program is read as a Call.
    val prg = xpr.prog.asInstanceOf[Call]
    val prgvl = xpr.vl
    val params = prg.apl.avalueparamsAsExprs
    if (i < 1 || params.length < i) fail
    val tau = params(i-1)
    val subconc = Tlseq(env, tau)
    val opts = r_test(subrule_f, state.setSt_obj(subconc))
    // An empty option name from the subrule is replaced by this rule's name.
    opts.map(opt => (if (opt._1 == "") name else opt._1,
      () => prg_call_lem_val_app(opt._2, i, env, prg, prgvl)))
  }

  // The down function returns env with value parameter i as goal; the up function puts the new
  // value back into the call.
  def primstrat_prg_call_ctxtlem_val_i(i: Int): Primstrategy[Tlseq, Tlseq] = new Primstrategy[Tlseq, Tlseq](hashval_vl_call,
    state => {
      val conc = state.st_obj
      val env = conc.tlseq_env
      val xpr = conc.tlseq_expr
      if (!xpr.evlcallp) fail
      val prg = xpr.prog
      xpr.vl
      val params = prg.apl.avalueparamsAsExprs
      if (i < 1 || params.length < i) fail
      val tau = params(i-1)
      val subconc = Tlseq(env, tau)
      (state.setSt_obj(subconc), Mv.newMVMatch)
    },
    (oldstate,_,state) => {
      val conc = oldstate.st_obj
      val env = conc.tlseq_env
      val xpr = conc.tlseq_expr
      val prg = xpr.prog
      val prgvl = xpr.vl
      prg_call_lem_val_app_fun(state, i, env, prg, prgvl)
    }
  )

  def prg_call_lem_val_i(i: Int): Strategy[Tlseq, Tlseq] = {
    // The rule name includes i.
    val name = lformat("call lem val ~A", i)
    Strategy(hashval_vl_call,
      sub_f => r_make(name, state => prg_call_lem_val_tst(name, i, sub_f, state), hashval_vl_call))
  }

  def prg_call_lem_val_i_fun(i: Int) = prims_to_sfun[Tlseq,Tlseq](primstrat_prg_call_ctxtlem_val_i(i))

  // Context form under the path prefix List(1, 0, dec(i)).
  def prg_call_ctxtlem_val_i(i: Int): Strategy[Tlseq, Tlseq] = s_path_prefix(List(1,0,dec(i)), prg_call_lem_val_i(i))

  def prg_call_ctxtlem_val_i_fun(i: Int): (Tlstate[Tlseq]=>Tlstate[Tlseq])=>(Tlstate[Tlseq]=>Tlstate[Tlseq]) =
    // Function form; for i = 0 the prefix is List(0), otherwise List(1, dec(i)).
    prims_to_sfun[Tlseq, Tlseq](prims_path_prefix(if (i==0) List(0) else List(1,dec(i)), primstrat_prg_call_ctxtlem_val_i(i)))

  // Function form of prg_call_traverse_val, joined with sfun_try2.
  def prg_call_traverse_val_fun(x0: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] =
    mkstratfun_fold[Tlseq, Tlseq](
      state => {
        val left = state.st_obj.tlseq_expr
        if (!left.evlcallp) fail
        List.range(1, left.prog.apl.avalueparams.length+1)
      },
      i => prg_call_lem_val_i_fun(i),
      sfun_try2, sfun_abort
    )(x0)

  def prg_call_tst_ext(state: Tlstate[Tlseq], allow_nonflatp:Boolean, interactivep:Boolean): List[(String, () => Tlstate[Tlseq])] = {
    // test_callable checks that the call can be unfolded, with the flags allow_nonflatp and
    // interactivep passed through. The thunk computes the call result from the procedure
    // declaration, the proof name and the unit name. It replaces the goal and records the used
    // declaration with st_add_useddecl.
    val obj = state.st_obj
    val phi = obj.tlseq_expr
    val (pdecl, topys, azs) =
      test_callable(phi, state.st_devinfo, allow_nonflatp, interactivep, false)
    val sysinfo = state.st_devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    List(("call", () => {
      val exphi = compute_call_result(phi, pdecl, specname, lemname, topys, azs, state.st_vars, state.st_allvars, false, false)
      st_add_useddecl(pdecl.pre, pdecl.declprocdecl, state.setSt_obj(Tlseq(obj.tlseq_env, exphi)))
    }))
  }

  // Default test: non-flat calls allowed, not interactive.
  def prg_call_tst(state: Tlstate[Tlseq]) = prg_call_tst_ext(state, true, false)
  // Interactive test, with non-flat calls allowed.
  def prg_call_tst_interactive(state: Tlstate[Tlseq]) = prg_call_tst_ext(state, true, true)
  // Test that accepts only flat calls.
  def prg_flat_call_tst(state: Tlstate[Tlseq]) = prg_call_tst_ext(state, false, false)

  // Direct form; here test_callable gets allow_nonflatp false and interactivep true.
  def prg_call_fun[A](dnfp:A, state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val obj = state.st_obj
    val phi = obj.tlseq_expr
    val sysinfo = state.st_devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    val (pdecl, topys, azs) =
      test_callable(phi, state.st_devinfo, false, true, false)
    val exphi = compute_call_result(phi, pdecl, specname, lemname, topys, azs, state.st_vars, state.st_allvars, false, false)
    st_add_useddecl(pdecl.pre, pdecl.declprocdecl, state.setSt_obj(Tlseq(obj.tlseq_env, exphi)))
  }

  def prg_call_simp_val_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = 
    prg_call_traverse_val_fun(prop_simplifier_ext_fun)(x0)

  // Builds x = x' for each program variable not passed as a var parameter. Example: program
  // variables [x, y, z] with var parameter y give x = x' and z = z'.
  def prg_call_weaken_app(vl2: List[Xov], alpha: Prog): Expr = {
    val ys = alpha.apl.avarparams map (_.top_fctvar)
    val vs = detdifference(vl2, ys)
    mk_conjunction(vs map (v => FormulaPattern.Eq(v, mkprime(v))))
  }

  def prg_call_weaken_tst(in: (List[Xov],Prog)): () => Expr = {
    // Fails unless alpha is a call; otherwise the formula is built inside a thunk.
    val vl2 = in._1
    val alpha = in._2
    if (!alpha.callp) fail
    () => prg_call_weaken_app(vl2, alpha)
  }

  def prg_call_weaken_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // prg_call_weaken0 is the def below that reads SeqprogsLemmas.
    val rulearg = prg_call_weaken0.primr_testfunc(state)
    val rulestate = prg_call_weaken0.primr_appfunc(state, rulearg)
    rulestate
  }
  
  def prg_call_norm_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    // Normalizes var parameters that are not plain variables: each gets a fresh variable and the
    // call uses the fresh variables. An always-conjunction ties the fresh variables to the access
    // forms and the primed top variables to the shifted terms.
    val obj = state.st_obj
    val phi = obj.tlseq_expr
    if (!phi.evlcallp) fail
    val avars = phi.prog.apl.avarparams
    // When every var parameter is already a variable, there is nothing to normalize, so the test
    // fails.
    if (avars.forall(_.xovp)) fail
    List(("call-norm", () => {
      val v_nv_avars = avars.partition(_.xovp)
      el2xl(v_nv_avars._1)
      val nvavars = v_nv_avars._2
      val avals = phi.prog.apl.avalueparamsAsExprs
      // Fresh names avoid every variable of the value and var parameters.
      val forbs = allvars_exprlist(avals ::: avars)
      val spvars = state.st_devinfo.devinfosysinfo.sysdatas.dataspec.specvars
      val xvars = new_vars_for_exprs(nvavars, forbs, spvars, true, true)
      // For each fresh x and access form u, shift_var_term(x') gives a pair whose first part is
      // the top variable. A top variable that is not flexible stops with an error.
      val primepairs = Map2((xp:Expr, u:Expr) => {val topv_term = u.shift_var_term(xp); if (topv_term._1.flexiblep) topv_term
      else print_error_anyfail(lformat("~A is not an access form in call-norm", u))},
      xvars map mkprime, nvavars)
      val fs = fsts(primepairs)
      // Program variables: the top variables are removed and the fresh variables added. Example:
      // [a, i] with var parameter a[i] gives [i, x] for a fresh x.
      val wvars = detunion_eq(detdifference_eq(phi.vl, fs), xvars)
      // Each non-variable parameter maps to the fresh variable at its position in nvavars; indexOf
      // finds the first equal entry.
      val navars = avars.map(avar => if (avar.xovp) avar.asInstanceOf[Xov] else xvars(nvavars indexOf avar))
      // The rebuilt call has no out parameters.
      val newcall = mkvarprogexpr(wvars, mkcall(phi.prog.proc, mkapl(avals, navars, Nil)))
      // The fresh variables are bound by ex. Under the always operator, they equal the access
      // forms and the primed top variables equal the shifted terms.
      val newphi = mkex(xvars, mkcon(mkalw(mkcon(
        mk_con_equation(xvars, nvavars),
        mk_con_equation(fs map mkprime, snds(primepairs)))), newcall))
      state.setSt_obj(Tlseq(obj.tlseq_env, newphi))
    }))
  }

  // Simplifier rules, each fixed by r_to_nhr to a key and a shown name.
  def prg_simps[A](pre_rule: A) = List[Tlrule[Tlseq, Tlseq]](
    /**** expression, program and formula simplifier ****/
    r_to_nhr(hashval_vl_exprprog, "prg-pl", prg_pl),
    r_to_nhr(hashval_vl_itllet, "let* false", prg_itllet_false),
    r_to_nhr(hashval_vl_itllet, "let* empty", prg_itllet_empty),
    r_to_nhr(hashval_vl_itllet, "let* contract", prg_itllet_contract),
    r_to_nhr(hashval_vl_itllet, "let* simp tau", prg_itllet_simp_tau),
    r_to_nhr(hashval_vl_itllet, "let* const", prg_itllet_const),
    r_to_nhr(hashval_vl_itlpor, "itlpor", prg_itlpor),
    r_to_nhr(hashval_vl_itlchoose, "choose*", prg_itlchs),
    r_to_nhr(hashval_vl_fullitlchoose, "choose*", prg_fullitlchs),
    r_to_nhr(hashval_vl_if, "if true 1", prg_if_true_1),
    r_to_nhr(hashval_vl_if, "if false 1", prg_if_false_1),
    r_to_nhr(hashval_vl_if, "if posneg", prg_if_posneg),
    r_to_nhr(hashval_vl_itlif, "itlif true 1", prg_itlif_true_1),
    r_to_nhr(hashval_vl_itlif, "itlif false 1", prg_itlif_false_1),
    r_to_nhr(hashval_vl_itlif, "itlif posneg", prg_itlif_posneg),
    r_to_nhr(hashval_vl_while, "last while", prg_last_whl),
    r_to_nhr(hashval_vl_itlwhile, "last itlwhl", prg_last_itlwhl),
    r_to_nhr(hashval_vl_call, "call simp val", prg_call_simp_val)
  )

  // Function forms for the simplifier; the list also carries the let, plain or and choose
  // functions.
  def prg_simp_funs[A](pre_rule: A) = List[(Hashval, Tlstate[Tlseq]=>Tlstate[Tlseq])](
    (hashval_vl_exprprog, prg_pl_fun),
    (hashval_vl_itllet, prg_itllet_false_fun),
    (hashval_vl_itllet, prg_itllet_empty_fun),
    (hashval_vl_itllet, prg_itllet_contract_fun),
    (hashval_vl_itllet, prg_itllet_simp_tau_fun),
    (hashval_vl_itllet, prg_itllet_const_fun),
    (hashval_vl_let, prg_let_false_fun),
    (hashval_vl_let, prg_let_empty_fun),
    (hashval_vl_itllet, prg_itllet_let_contract_fun),
    (hashval_vl_let, prg_let_simp_tau_fun),
    (hashval_vl_let, prg_let_const_fun),
    (hashval_vl_itlpor, prg_itlpor_fun),
    (hashval_vl_por, prg_por_fun),
    (hashval_vl_itlchoose, prg_itlchs_fun),
    (hashval_vl_fullitlchoose, prg_fullitlchs_fun),
    (hashval_vl_choose, prg_chs_fun),
    (hashval_vl_fullchoose, prg_fullchs_fun),
    (hashval_vl_if, prg_if_true_1_fun),
    (hashval_vl_if, prg_if_false_1_fun),
    (hashval_vl_if, prg_if_posneg_fun),
    (hashval_vl_itlif, prg_itlif_true_1_fun),
    (hashval_vl_itlif, prg_itlif_false_1_fun),
    (hashval_vl_itlif, prg_itlif_posneg_fun),
    (hashval_vl_while, prg_last_whl_fun),
    (hashval_vl_itlwhile, prg_last_itlwhl_fun),
    (hashval_vl_call, prg_call_simp_val_fun)
  )


  // The strategies of while and while*, the rules of while, while* and calls, and the lemma
  // groups of Tlall, in the order and with the keys of prg_ctxtlem_funs.

  val prg_whl_lem_2: Strategy[Tlseq, Tlseq] = StrategyFct.s_set_hash(hashval_vl_while, StrategyFct.prims_to_s(prg_whl_lem_20))
  // Context forms of the while and while* strategies, at paths 0 and 1.
  val prg_whl_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prg_whl_lem_1)
  val prg_whl_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), prg_whl_lem_2)
  // prims_to_s makes the primitive lemma a strategy, and s_set_hash sets its key.
  val prg_itlwhl_lem_1: Strategy[Tlseq, Tlseq] = StrategyFct.s_set_hash(hashval_vl_itlwhile, StrategyFct.prims_to_s(prg_itlwhl_lem_10))
  val prg_itlwhl_lem_2: Strategy[Tlseq, Tlseq] = StrategyFct.s_set_hash(hashval_vl_itlwhile, StrategyFct.prims_to_s(prg_itlwhl_lem_20))
  val prg_itlwhl_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prg_itlwhl_lem_1)
  val prg_itlwhl_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), prg_itlwhl_lem_2)

  // primrule_to_rule wraps the primitive rule without the explicit Tlrule shape used above.
  val prg_whl: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(prg_whl0)
  // Lazy, like the two vals after it; prg_simps reads them when it is called.
  lazy val prg_last_whl: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(prg_last_whl0)
  lazy val prg_last_itlwhl: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(prg_last_itlwhl0)
  lazy val prg_call_simp_val: Tlrule[Tlseq, Tlseq] = Genrule.rulefun_to_rule(hashval_vl_call, "call simp val", prg_call_simp_val_fun)
  // Call unfolding as a rule named call, with prg_call_tst as its test.
  val prg_call: Tlrule[Tlseq, Tlseq] = Genrule.r_make("call", prg_call_tst, hashval_vl_call)
  val prg_call_norm: Tlrule[Tlseq, Tlseq] = Genrule.r_make("call-norm", prg_call_norm_tst, hashval_vl_call)
  // A def, so SeqprogsLemmas is read on each use.
  def prg_call_weaken0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = SeqprogsLemmas.prg_call_weaken0

  def prg_itllet_lem_tau_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Function form of prg_itllet_lem_tau, joined with sfun_or2.
    StrategyFct.mkstratfun_fold[Tlseq, Tlseq]((state: Tlstate[Tlseq]) => {
      val left = state.st_obj.tlseq_expr
      if (!left.vlitlletp) fail
      List.range(1, left.prog.vdl.length + 1)
    }, prg_itllet_lem_tau_i_fun, StrategyFct.sfun_or2, StrategyFct.sfun_abort)(x0)

  // Lemma strategies in the same order as prg_lem_funs, 19 entries each.
  val prg_lems: List[Strategy[Tlseq, Tlseq]] =
    List(prg_itllet_lem, prg_itllet_lem_tau, prg_if_lem_1, prg_if_lem_2, prg_if_lem_3,
         prg_itlif_lem_1, prg_itlif_lem_2, prg_itlif_lem_3, prg_whl_lem_1, prg_whl_lem_2,
         prg_itlwhl_lem_1, prg_itlwhl_lem_2, prg_itlpor_lem_1, prg_itlpor_lem_2, prg_itlchs_lem_1,
         prg_itlchs_lem_2, prg_fullitlchs_lem_1, prg_fullitlchs_lem_2, prg_fullitlchs_lem_3)

  val prg_lem_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] = List(
            (hashval_vl_itllet, prg_itllet_lem_fun),
            (hashval_vl_itllet, prg_itllet_lem_tau_fun),
            (hashval_vl_if, prg_if_lem_1_fun),
            (hashval_vl_if, prg_if_lem_2_fun),
            (hashval_vl_if, prg_if_lem_3_fun),
            (hashval_vl_itlif, prg_itlif_lem_1_fun),
            (hashval_vl_itlif, prg_itlif_lem_2_fun),
            (hashval_vl_itlif, prg_itlif_lem_3_fun),
            (hashval_vl_while, prg_whl_lem_1_fun),
            (hashval_vl_while, prg_whl_lem_2_fun),
            (hashval_vl_itlwhile, prg_itlwhl_lem_1_fun),
            (hashval_vl_itlwhile, prg_itlwhl_lem_2_fun),
            (hashval_vl_itlpor, prg_itlpor_lem_1_fun),
            (hashval_vl_itlpor, prg_itlpor_lem_2_fun),
            (hashval_vl_itlchoose, prg_itlchs_lem_1_fun),
            (hashval_vl_itlchoose, prg_itlchs_lem_2_fun),
            (hashval_vl_fullitlchoose, prg_fullitlchs_lem_1_fun),
            (hashval_vl_fullitlchoose, prg_fullitlchs_lem_2_fun),
            (hashval_vl_fullitlchoose, prg_fullitlchs_lem_3_fun))

  // Lemmas tried first: only the let* lemma.
  val prg_first_lems: List[Strategy[Tlseq, Tlseq]] = List(prg_itllet_lem)

  val prg_first_lem_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((hashval_vl_itllet, prg_itllet_lem_fun))

  // Context lemmas in the order and under the keys of prg_ctxtlem_funs, 19 entries each.
  val prg_ctxtlems: List[Strategy[Tlseq, Tlseq]] =
    List(prg_itllet_ctxtlem, prg_itllet_ctxtlem_tau, prg_if_ctxtlem_1, prg_if_ctxtlem_2, prg_if_ctxtlem_3,
         prg_itlif_ctxtlem_1, prg_itlif_ctxtlem_2, prg_itlif_ctxtlem_3, prg_whl_ctxtlem_1, prg_whl_ctxtlem_2,
         prg_itlwhl_ctxtlem_1, prg_itlwhl_ctxtlem_2, prg_itlpor_ctxtlem_1, prg_itlpor_ctxtlem_2,
         prg_itlchs_ctxtlem_1, prg_itlchs_ctxtlem_2, prg_fullitlchs_ctxtlem_1, prg_fullitlchs_ctxtlem_2,
         prg_fullitlchs_ctxtlem_3)
}
