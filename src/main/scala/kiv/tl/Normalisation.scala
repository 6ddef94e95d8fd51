/*
 * Builds rewrite rules and lemma strategies for formulas built from the tl-dnf and tl-cnf
 * operators, each parsed from a pattern equivalence or implication when the object is initialised.
 * Most rules exist twice: as a Tlrule or Strategy value that offers named options and applies them
 * lazily, and as a matching `_fun` function that does the same work eagerly on a Tlstate. Each
 * lemma strategy runs the same sequence: a primitive's down step reduces the goal, an inner rule
 * or function works on that reduced goal, and the primitive's up step rebuilds the result from the
 * original state and the match data. The vals at the end group these rules into parallel lists
 * (lemmas, context lemmas, simplifications, pre, case and post rules), tagged with
 * Hashval.hashval_tldnf or Hashval.hashval_tlcnf. They also define two pre-order traversals that
 * rewrite blocked/last combinations. Each grouping list reads vals declared above it, so an
 * element must stay declared before any list that uses it.
 */
package kiv.tl

import kiv.mvmatch._
import kiv.util._
import kiv.expr._
import kiv.parser.Parse
import StrategyFct._
import Param.LTLMT
import OperatorFct._
import PropBasic._
import Genrule._

/**
 * Every member is a val or def, and the vals are initialised in declaration order on first access
 * to the object. So each Parse.parse_patexpr call runs once, at that moment, and not every time a
 * rule is applied.
 */
object Normalisation {

  //##############################################################################################
  //######## Move a set of formulas into a normal form via equivalence transformations    #########
  //##############################################################################################

  //  DNF normalisation of LTL formulas

  // Lemma: ((phi1 -> phi2) -> (TVnf(phi1) -> TVnf(phi2)))

  private val parsedvalue4262: PatExpr = Parse.parse_patexpr("""   ($Phi1 -> $Phi2)
           -> (   tl-dnf($Phi1, $blck, $Psi)
               -> tl-dnf($Phi2, $blck, $Psi) )""")
  /**
   * Primitive for the first-argument monotonicity lemma: if Phi1 implies Phi2, then tl-dnf with
   * Phi1 first implies tl-dnf with Phi2 first, with blck and Psi unchanged. The lazy strategy, the
   * eager function and both context variants below all drive this one primitive through its down
   * and up functions.
   */
  val norm_dnf_lem_10 : Primstrategy[Tlseq, Tlseq] = StrategyFct.prims_lem("dnf lem 1", parsedvalue4262)
  // applies the lemma, runs the rule on the reduced goal and lifts every result back up
  val norm_dnf_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_tldnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      // The down step returns the reduced state together with the match data mt. That mt has to be
      // carried to the up step, which needs it along with the untouched original state.
      val (downstate, mt) = norm_dnf_lem_10.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      // Only the inner rule's options on the reduced goal are collected here; none of them is
      // applied yet.
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when the inner rule offers no option on the reduced goal.
      if (opts.isEmpty) Basicfuns.fail
      // Each option keeps its name and gets a new thunk. The down step has already run once, but
      // the inner application and the up step wait until a caller forces that particular option.
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        // state is the original pre-lemma state captured by the outer closure, not downstate. The
        // up step combines it with mt2 and the inner result.
        val upstate = norm_dnf_lem_10.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tldnf))
  /**
   * Eager counterpart of norm_dnf_lem_1: it takes a plain state transformer instead of a Tlrule
   * and returns one. Each call of the result performs down, ruf and up in sequence, without an
   * option list or an empty-case check. Anything ruf raises propagates unchanged.
   */
  def norm_dnf_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_dnf_lem_10.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      // ruf sees only the reduced goal produced by the down step, never the original state.
      val rulestate = (ruf)(downstate2)
      val upstate = norm_dnf_lem_10.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }
  /**
   * Same lazy lemma, positioned by s_path_prefix under the path List(1, 0). The primitive variant
   * on the next line and the eager variant below repeat that exact path. Changing it in one place
   * only would make the lazy and eager forms address different subterms.
   */
  val norm_dnf_ctxtlem_1 = StrategyFct.s_path_prefix(List(1, 0), norm_dnf_lem_1)
  /**
   * Path-prefixed primitive with the same path, for callers that need its down and up functions
   * directly rather than a strategy.
   */
  val norm_dnf_ctxtprimlem_1 = StrategyFct.prims_path_prefix(List(1, 0), norm_dnf_lem_10)
  def norm_dnf_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefixed primitive is built once per call of this method, outside the returned closure,
    // so every application of the returned function reuses it.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), norm_dnf_lem_10)
    (state: Tlstate[Tlseq]) => {
      // Down through the path prefix: the match data from this step, not from the bare primitive,
      // is what the prefixed up step expects.
      val (downstate, mt) = pstrat.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      // The prefixed up step receives the original state, so the rebuilt goal is the whole sequent
      // again rather than the subterm at the path.
      val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * Monotonicity in the second argument of tl-dnf, with the first and third arguments held fixed.
   * It is otherwise built and used exactly like the first-argument lemma.
   */
  private val parsedvalue4263: PatExpr = Parse.parse_patexpr("""   ($Phi1 -> $Phi2)
           -> (   tl-dnf($tau, $Phi1, $Psi)
               -> tl-dnf($tau, $Phi2, $Psi) )""")
  /**
   * Registered as "dnf lem 3". The strategy below tags both itself and the rule it makes with
   * Hashval.hashval_tldnf, which is the same key norm_lem_funs pairs with the eager version.
   */
  val norm_dnf_lem_30 : Primstrategy[Tlseq, Tlseq]  = StrategyFct.prims_lem("dnf lem 3", parsedvalue4263)
  /**
   * Same down, options and up shape as norm_dnf_lem_1, with norm_dnf_lem_30 as the primitive.
   */
  val norm_dnf_lem_3 = new Strategy[Tlseq, Tlseq](Hashval.hashval_tldnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      // Match data from this lemma's own down step; it must not be mixed with data from another
      // lemma's primitive.
      val (downstate, mt) = norm_dnf_lem_30.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when the inner rule offers nothing on the reduced goal.
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        // The lift uses the captured original state, so forcing the option later still rebuilds
        // the goal that this strategy was applied to.
        val upstate = norm_dnf_lem_30.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tldnf))
  /**
   * Eager form of the second-argument lemma. It is returned as a closure so that norm_lem_funs can
   * store it next to its hash.
   */
  def norm_dnf_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_dnf_lem_30.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      // ruf is applied exactly once, to the reduced goal.
      val rulestate = (ruf)(downstate2)
      val upstate = norm_dnf_lem_30.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }
  /**
   * Context form under the path List(1, 2). Each lemma carries its own prefix, so a new lemma
   * needs its own path copied consistently into all three context variants.
   */
  val norm_dnf_ctxtlem_3 = StrategyFct.s_path_prefix(List(1, 2), norm_dnf_lem_3)
  /**
   * Primitive with the same path as the strategy above.
   */
  val norm_dnf_ctxtprimlem_3 = StrategyFct.prims_path_prefix(List(1, 2), norm_dnf_lem_30)
  def norm_dnf_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Built once per method call and shared by every application of the returned closure.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 2), norm_dnf_lem_30)
    (state: Tlstate[Tlseq]) => {
    // Same down, ruf, up order as every other eager wrapper here. The up step needs mt2 from this
    // down step, so the three calls cannot be reordered.
    val (downstate, mt) = pstrat.prims_downfun()(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = (ruf)(downstate2)
    val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
    upstate
    }
  }

  /**
   * Under \W (Phi1 -> Phi2), that is, the implication one step ahead, a tl-dnf whose third
   * argument is \X Phi1 implies the one with \X Phi2. Only the operand of the strong next changes.
   */
  private val parsedvalue4264: PatExpr = Parse.parse_patexpr("""\W ($Phi1 -> $Phi2) -> (   tl-dnf($tau, $blck, \X $Phi1)
                                   -> tl-dnf($tau, $blck, \X $Phi2) )""")
  /**
   * Primitive named "dnf lem 4 snx"; both the lazy and eager strong-next variants below call it.
   */
  val norm_dnf_lem_4_snx0 : Primstrategy[Tlseq, Tlseq]  = StrategyFct.prims_lem("dnf lem 4 snx", parsedvalue4264)
  /**
   * Lazy strategy for the strong-next lemma, built like norm_dnf_lem_1 with norm_dnf_lem_4_snx0 as
   * the primitive.
   */
  val norm_dnf_lem_4_snx = new Strategy[Tlseq, Tlseq](Hashval.hashval_tldnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_dnf_lem_4_snx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when no inner option exists.
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        // Lifts the forced inner result back over the original state using this lemma's match
        // data.
        val upstate = norm_dnf_lem_4_snx0.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tldnf))
  /**
   * Eager strong-next lemma: one down step, ruf, then one up step.
   */
  def norm_dnf_lem_4_snx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_dnf_lem_4_snx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = norm_dnf_lem_4_snx0.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }
  /**
   * Its path List(1, 3, 0) is one element longer than the prefixes of the first two lemmas. Both
   * next-operator lemmas use this same path.
   */
  val norm_dnf_ctxtlem_4_snx = StrategyFct.s_path_prefix(List(1, 3, 0), norm_dnf_lem_4_snx)
  val norm_dnf_ctxtprimlem_4_snx = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_dnf_lem_4_snx0)
  def norm_dnf_ctxtlem_4_snx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Prefixed primitive created once per method call, outside the closure.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_dnf_lem_4_snx0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      // ruf works on the subterm reached through the prefix; the up step restores the full goal.
      val rulestate = (ruf)(downstate2)
      val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * Weak-next version of the same lemma: the third argument is \W Phi1 or \W Phi2, and the premise
   * is still \W (Phi1 -> Phi2).
   */
  private val parsedvalue4265: PatExpr = Parse.parse_patexpr("""\W ($Phi1 -> $Phi2) -> (   tl-dnf($tau, $blck, \W $Phi1)
                                   -> tl-dnf($tau, $blck, \W $Phi2) )""")
  /**
   * Primitive named "dnf lem 4 wnx".
   */
  val norm_dnf_lem_4_wnx0 : Primstrategy[Tlseq, Tlseq]  = StrategyFct.prims_lem("dnf lem 4 wnx", parsedvalue4265)
  /**
   * Lazy weak-next strategy, using the same shape with norm_dnf_lem_4_wnx0.
   */
  val norm_dnf_lem_4_wnx = new Strategy[Tlseq, Tlseq](Hashval.hashval_tldnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_dnf_lem_4_wnx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when the inner rule gives no options.
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = norm_dnf_lem_4_wnx0.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tldnf))
  /**
   * Eager weak-next lemma.
   */
  def norm_dnf_lem_4_wnx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_dnf_lem_4_wnx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = norm_dnf_lem_4_wnx0.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * s_or2 combines the two next-operator lemmas, so a caller need not pick by operator. The eager
   * norm_dnf_lem_4_fun below lists the same two in the same order, strong before weak; keep that
   * order in step.
   */
  val norm_dnf_lem_4: Strategy[Tlseq, Tlseq] = StrategyFct.s_or2(norm_dnf_lem_4_snx, norm_dnf_lem_4_wnx)
  /**
   * Builds the eager alternative from the two eager lemma functions and then applies it to x0.
   */
  def norm_dnf_lem_4_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.sfun_or2(norm_dnf_lem_4_snx_fun, norm_dnf_lem_4_wnx_fun)(x0)
  /**
   * Weak-next context lemma, under the same path List(1, 3, 0) as the strong-next one.
   */
  val norm_dnf_ctxtlem_4_wnx = StrategyFct.s_path_prefix(List(1, 3, 0), norm_dnf_lem_4_wnx)
  val norm_dnf_ctxtprimlem_4_wnx = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_dnf_lem_4_wnx0)
  def norm_dnf_ctxtlem_4_wnx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Prefixed primitive created once per method call.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_dnf_lem_4_wnx0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      // ruf runs on the prefixed reduced goal only.
      val rulestate = (ruf)(downstate2)
      val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * Definitional unfolding: tl-dnf(tau, blck, phi) equals the plain conjunction tau and blck and
   * phi. norm_dnf uses it as its first rule.
   */
  private val parsedvalue4266: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, $blck, $phi) <-> $tau and $blck and $phi""")
  /**
   * primr_mlem turns the equivalence into a primitive rule named "dnf". Its test and application
   * functions are used separately below.
   */
  val norm_dnf_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf", parsedvalue4266)
  /**
   * Wraps the primitive as a Tlrule. The test function runs as soon as options are requested, and
   * only the application is deferred in the thunk. So whatever primr_testfunc does on a state that
   * does not match happens at option time.
   */
  val norm_dnf_h: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_h0.primr_hash, norm_dnf_h0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_h0.primr_testfunc(state)
      // Exactly one option, carrying the primitive's name.
      List((norm_dnf_h0.primr_name, () => norm_dnf_h0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form: the test runs, then the application. appfunc needs the rulearg the test produced,
   * so the two steps cannot be swapped.
   */
  def norm_dnf_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_h0.primr_testfunc(state)
    val rulestate = norm_dnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Weak next of true holds at every state, so \W true simplifies to true. norm_dnf tries this on
   * each conjunct left after unfolding.
   */
  private val parsedvalue4267: PatExpr = Parse.parse_patexpr("""(\W true) <-> true""")
  /**
   * Primitive named "wnx true"; it appears only inside norm_dnf and norm_dnf_fun.
   */
  val norm_wnx_true0 : Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("wnx true", parsedvalue4267)
  val norm_wnx_true: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_wnx_true0.primr_hash, norm_wnx_true0.primr_name,
    (state: Tlstate[Tlseq]) => {
      // Tested eagerly and applied lazily, like every wrapped rule here.
      val rulearg = norm_wnx_true0.primr_testfunc(state)
      List((norm_wnx_true0.primr_name, () => norm_wnx_true0.primr_appfunc(state, rulearg)))
    })
  def norm_wnx_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_wnx_true0.primr_testfunc(state)
    val rulestate = norm_wnx_true0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * r_post2 pairs the unfolding rule norm_dnf_h with an s_traverse over the conjunction using
   * prop_con_traverse. At each conjunct the traversal tries prop_con_true or norm_wnx_true.
   * Example: tl-dnf(tau, blck, \W true) unfolds to tau and blck and \W true, and the last conjunct
   * has the shape norm_wnx_true matches. The whole rule is renamed "dnf".
   */
  val norm_dnf = r_set_name[Tlseq, Tlseq, Param.LTLMT]("dnf",
    OperatorFct.r_post2(norm_dnf_h,
      StrategyFct.s_traverse[PropConWithoutBinops.typ, Tlseq, Param.LTLMT](
        PropBasic.prop_con_traverse,
        OperatorFct.r_or2(
          PropBasic.prop_con_true,
          norm_wnx_true)
      )
    )
  )
  /**
   * Eager mirror of norm_dnf, built from the `_fun` versions of the same pieces in the same
   * positions. norm_simps and norm_simp_funs list the two side by side, so they must be changed
   * together.
   */
  def norm_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(norm_dnf_h_fun,
      StrategyFct.sfun_traverse(PropBasic.prop_con_traverse_fun,
        OperatorFct.rfun_or2(PropBasic.prop_con_true_fun, norm_wnx_true_fun)))(x0)

  /**
   * Splits a disjunction in the second argument. Example: tl-dnf(t, a or b, p) becomes tl-dnf(t,
   * a, p) or tl-dnf(t, b, p), with the first and third arguments copied into both disjuncts.
   */
  private val parsedvalue4268: PatExpr = Parse.parse_patexpr("""    tl-dnf($tau, $blck1 or $blck2, $phi)
            <->    tl-dnf($tau, $blck1, $phi)
                or tl-dnf($tau, $blck2, $phi)""")
  /**
   * Primitive named "dnf dis 3".
   */
  val norm_dnf_dis_30 : Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf dis 3", parsedvalue4268)
  val norm_dnf_dis_3: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_dis_30.primr_hash, norm_dnf_dis_30.primr_name,
    (state: Tlstate[Tlseq]) => {
      // The test runs now; the application waits in the thunk.
      val rulearg = norm_dnf_dis_30.primr_testfunc(state)
      List((norm_dnf_dis_30.primr_name, () => norm_dnf_dis_30.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager test then application, with the test's result passed on.
   */
  def norm_dnf_dis_3_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_dis_30.primr_testfunc(state)
    val rulestate = norm_dnf_dis_30.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A false first argument makes the conjunction false whatever the other two arguments are.
   */
  private val parsedvalue4269: PatExpr = Parse.parse_patexpr("""tl-dnf(false, $blck, $Phi) <-> false""")
  /**
   * Primitive named "dnf false 1"; the same string is used when norm_simps wraps it with r_to_nhr.
   */
  val norm_dnf_false_10 : Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf false 1", parsedvalue4269)
  /**
   * Single-option Tlrule over the primitive.
   */
  val norm_dnf_false_1: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_false_10.primr_hash, norm_dnf_false_10.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_false_10.primr_testfunc(state)
      List((norm_dnf_false_10.primr_name, () => norm_dnf_false_10.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form listed in norm_simp_funs and norm_simp_funs_nfs.
   */
  def norm_dnf_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_false_10.primr_testfunc(state)
    val rulestate = norm_dnf_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A false second argument likewise collapses the whole tl-dnf to false.
   */
  private val parsedvalue4270: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, false, $Phi) <-> false""")
  /**
   * Named "dnf false 3", matching its r_to_nhr label in the lists below.
   */
  val norm_dnf_false_30 : Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf false 3", parsedvalue4270)
  /**
   * Single-option Tlrule, tested eagerly and applied lazily.
   */
  val norm_dnf_false_3: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_false_30.primr_hash, norm_dnf_false_30.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_false_30.primr_testfunc(state)
      List((norm_dnf_false_30.primr_name, () => norm_dnf_false_30.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_false_3_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_false_30.primr_testfunc(state)
    val rulestate = norm_dnf_false_30.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A false third argument collapses tl-dnf to false.
   */
  private val parsedvalue4271: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, $blck, false) <-> false""")
  /**
   * Named "dnf false 4".
   */
  val norm_dnf_false_40: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf false 4", parsedvalue4271)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_false_4: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_false_40.primr_hash, norm_dnf_false_40.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_false_40.primr_testfunc(state)
      List((norm_dnf_false_40.primr_name, () => norm_dnf_false_40.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_false_4_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_false_40.primr_testfunc(state)
    val rulestate = norm_dnf_false_40.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Strong next of false can never hold, so a tl-dnf with \X false as its third argument is false.
   */
  private val parsedvalue4272: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, $blck, \X false) <-> false""")
  /**
   * Named "dnf false 4 snx".
   */
  val norm_dnf_false_4_snx0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf false 4 snx", parsedvalue4272)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_false_4_snx: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_false_4_snx0.primr_hash, norm_dnf_false_4_snx0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_false_4_snx0.primr_testfunc(state)
      List((norm_dnf_false_4_snx0.primr_name, () => norm_dnf_false_4_snx0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_false_4_snx_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_false_4_snx0.primr_testfunc(state)
    val rulestate = norm_dnf_false_4_snx0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * This case does not become false: weak next of false holds at the last state, so the third
   * argument is replaced by last and the tl-dnf is kept.
   */
  private val parsedvalue4273: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, $blck, \W false) <-> tl-dnf($tau, $blck, last)""")
  /**
   * Named "dnf false 4 wnx".
   */
  val norm_dnf_false_4_wnx0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf false 4 wnx", parsedvalue4273)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_false_4_wnx: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_false_4_wnx0.primr_hash, norm_dnf_false_4_wnx0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_false_4_wnx0.primr_testfunc(state)
      List((norm_dnf_false_4_wnx0.primr_name, () => norm_dnf_false_4_wnx0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_false_4_wnx_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_false_4_wnx0.primr_testfunc(state)
    val rulestate = norm_dnf_false_4_wnx0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The pattern fixes the second argument to blocked and the third to last, and makes tl-dnf
   * false. It is applied by norm_dnf_normalize.
   */
  private val parsedvalue4274: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, blocked, last) <-> false""")
  /**
   * Named "dnf blck lst p".
   */
  val norm_dnf_blck_lst_pos0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf blck lst p", parsedvalue4274)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_blck_lst_pos: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_blck_lst_pos0.primr_hash, norm_dnf_blck_lst_pos0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_blck_lst_pos0.primr_testfunc(state)
      List((norm_dnf_blck_lst_pos0.primr_name, () => norm_dnf_blck_lst_pos0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form, the first entry of norm_dnf_norm_funs.
   */
  def norm_dnf_blck_lst_pos_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_blck_lst_pos0.primr_testfunc(state)
    val rulestate = norm_dnf_blck_lst_pos0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * With not blocked in second position, the second argument becomes true. The result tl-dnf(tau,
   * true, last) is exactly the left side that norm_dnf_last_new matches.
   */
  private val parsedvalue4275: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, not blocked, last) <-> tl-dnf($tau, true, last)""")
  /**
   * Named "dnf blck lst n".
   */
  val norm_dnf_blck_lst_neg0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf blck lst n", parsedvalue4275)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_blck_lst_neg: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_blck_lst_neg0.primr_hash, norm_dnf_blck_lst_neg0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_blck_lst_neg0.primr_testfunc(state)
      List((norm_dnf_blck_lst_neg0.primr_name, () => norm_dnf_blck_lst_neg0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form, the second entry of norm_dnf_norm_funs.
   */
  def norm_dnf_blck_lst_neg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_blck_lst_neg0.primr_testfunc(state)
    val rulestate = norm_dnf_blck_lst_neg0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Same equivalence as the "dnf" rule, under its own name "dnf pst", so that the post step can
   * pair it with prop_simplify instead of the conjunct traversal.
   */
  private val parsedvalue4276: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, $blck, $phi) <-> $tau and $blck and $phi""")
  /**
   * Primitive named "dnf pst".
   */
  val norm_dnf_pst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf pst", parsedvalue4276)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_pst_h: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_pst_h0.primr_hash, norm_dnf_pst_h0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_pst_h0.primr_testfunc(state)
      List((norm_dnf_pst_h0.primr_name, () => norm_dnf_pst_h0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_pst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_pst_h0.primr_testfunc(state)
    val rulestate = norm_dnf_pst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * r_post2 pairs the unfolding with PropSimp.prop_simplify and the result is named "dnf pst".
   * norm_posts lists it for the dnf family.
   */
  val norm_dnf_pst = r_set_name[Tlseq, Tlseq, Param.LTLMT]("dnf pst",
    OperatorFct.r_post2(norm_dnf_pst_h, PropSimp.prop_simplify))
  /**
   * Eager mirror, built from prop_simplify_fun.
   */
  def norm_dnf_pst_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(norm_dnf_pst_h_fun, PropSimp.prop_simplify_fun)(x0)

  /**
   * Turns tl-dnf(tau, true, last) into a conjunction of two tl-cnf terms. One is tau or not last,
   * with false padding the second position. The other is tl-cnf(false, false, \W false), which by
   * norm_cnf_h reduces to \W false.
   */
  private val parsedvalue4277: PatExpr = Parse.parse_patexpr("""    tl-dnf($tau, true, last)
            <->     tl-cnf($tau, false, not last)
                and tl-cnf(false, false, \W false)""")
  /**
   * Primitive named "dnf last".
   */
  val norm_dnf_last_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf last", parsedvalue4277)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_last_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_last_new0.primr_hash, norm_dnf_last_new0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_last_new0.primr_testfunc(state)
      List((norm_dnf_last_new0.primr_name, () => norm_dnf_last_new0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_last_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_last_new0.primr_testfunc(state)
    val rulestate = norm_dnf_last_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Wrapped by r_cnfp. All three dnf case rules, whose right sides are tl-cnf conjunctions, get
   * this wrapper; the three cnf case rules get r_dnfp.
   */
  val norm_dnf_last = r_cnfp(norm_dnf_last_new)

  /**
   * \X Phi in the third position yields three tl-cnf conjuncts: tau or \W false, blck or \W false,
   * and \X Phi alone. Example: tl-cnf(false, false, \X Phi) unfolds by norm_cnf_h to false or
   * false or \X Phi, which is just \X Phi.
   */
  private val parsedvalue4278: PatExpr = Parse.parse_patexpr("""    tl-dnf($tau, $blck, \X $Phi)
            <->     tl-cnf($tau, false, \W false)
                and tl-cnf(false, $blck, \W false)
                and tl-cnf(false, false, \X $Phi)""")
  /**
   * Primitive named "dnf step".
   */
  val norm_dnf_step_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf step", parsedvalue4278)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_step_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_step_new0.primr_hash, norm_dnf_step_new0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_step_new0.primr_testfunc(state)
      List((norm_dnf_step_new0.primr_name, () => norm_dnf_step_new0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_step_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_step_new0.primr_testfunc(state)
    val rulestate = norm_dnf_step_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Case rule listed in norm_complex_case and norm_cases.
   */
  val norm_dnf_step = r_cnfp(norm_dnf_step_new)

  /**
   * Counterpart for \W Phi: the padding conjuncts use \X false, and the last conjunct keeps \W
   * Phi.
   */
  private val parsedvalue4279: PatExpr = Parse.parse_patexpr("""    tl-dnf($tau, $blck, \W $Phi)
            <->     tl-cnf($tau, false, \X false)
                and tl-cnf(false, $blck, \X false)
                and tl-cnf(false, false, \W $Phi)""")
  /**
   * Primitive named "dnf wstep".
   */
  val norm_dnf_wstep_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf wstep", parsedvalue4279)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_wstep_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_wstep_new0.primr_hash, norm_dnf_wstep_new0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_wstep_new0.primr_testfunc(state)
      List((norm_dnf_wstep_new0.primr_name, () => norm_dnf_wstep_new0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_wstep_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_wstep_new0.primr_testfunc(state)
    val rulestate = norm_dnf_wstep_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Wrapped with r_cnfp like the other dnf case rules.
   */
  val norm_dnf_wstep = r_cnfp(norm_dnf_wstep_new)

  /**
   * Turns a bare true in third position into \W true. That is the shape norm_dnf_wstep_new
   * matches, with Phi = true.
   */
  private val parsedvalue4280: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, $blck, true) <-> tl-dnf($tau, $blck, \W true)""")
  /**
   * Named "dnf true 4"; it is listed in norm_pres.
   */
  val norm_dnf_true_40: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf true 4", parsedvalue4280)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_true_4: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_true_40.primr_hash, norm_dnf_true_40.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_true_40.primr_testfunc(state)
      List((norm_dnf_true_40.primr_name, () => norm_dnf_true_40.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form, listed in norm_pre_funs.
   */
  def norm_dnf_true_4_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_true_40.primr_testfunc(state)
    val rulestate = norm_dnf_true_40.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Turns not last into \X true, the shape norm_dnf_step_new matches, with Phi = true.
   */
  private val parsedvalue4281: PatExpr = Parse.parse_patexpr("""    tl-dnf($tau, $blck, not last)
                             <-> tl-dnf($tau, $blck, \X true)""")
  /**
   * Named "dnf not last 4".
   */
  val norm_dnf_not_last_40: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("dnf not last 4", parsedvalue4281)
  /**
   * Single-option Tlrule.
   */
  val norm_dnf_not_last_4: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_dnf_not_last_40.primr_hash, norm_dnf_not_last_40.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_dnf_not_last_40.primr_testfunc(state)
      List((norm_dnf_not_last_40.primr_name, () => norm_dnf_not_last_40.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_dnf_not_last_4_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_dnf_not_last_40.primr_testfunc(state)
    val rulestate = norm_dnf_not_last_40.primr_appfunc(state, rulearg)
    rulestate
  }

  // ###################### CNF #############################
  private val parsedvalue4282: PatExpr = Parse.parse_patexpr("""   ($Phi1 -> $Phi2)
           -> (   tl-cnf($Phi1, $blck, $Psi)
               -> tl-cnf($Phi2, $blck, $Psi) )""")
  /**
   * First-argument monotonicity primitive for tl-cnf, named "cnf lem 1". Apart from the operator
   * it mirrors the dnf version.
   */
  val norm_cnf_lem_10 : Primstrategy[Tlseq, Tlseq]  = StrategyFct.prims_lem("cnf lem 1",parsedvalue4282)
  /**
   * Tagged with Hashval.hashval_tlcnf for both the strategy and the rule it produces, so it files
   * under the cnf family in every grouping list.
   */
  val norm_cnf_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_tlcnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      // Down step with match data for the up step.
      val (downstate, mt) = norm_cnf_lem_10.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when the inner rule gives no option.
      if (opts.isEmpty) Basicfuns.fail
      // The inner application and the up step are deferred per option.
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        // Lifted over the original state, not over downstate.
        val upstate = norm_cnf_lem_10.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tlcnf))
  /**
   * Eager form: down, ruf, up.
   */
  def norm_cnf_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_cnf_lem_10.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = norm_cnf_lem_10.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }
  /**
   * Context variant under List(1, 0), the same path as the dnf first-argument lemma.
   */
  val norm_cnf_ctxtlem_1 = StrategyFct.s_path_prefix(List(1, 0), norm_cnf_lem_1)
  /**
   * Primitive with the same path.
   */
  val norm_cnf_ctxtprimlem_1 = StrategyFct.prims_path_prefix(List(1, 0), norm_cnf_lem_10)
  def norm_cnf_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Created once per method call.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), norm_cnf_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      // ruf is applied only to the reduced subterm.
      val rulestate = (ruf)(downstate2)
      val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * Second-argument monotonicity for tl-cnf.
   */
  private val parsedvalue4283: PatExpr = Parse.parse_patexpr("""   ($Phi1 -> $Phi2)
           -> (   tl-cnf($tau, $Phi1, $Psi)
               -> tl-cnf($tau, $Phi2, $Psi) )""")
  /**
   * Primitive named "cnf lem 3".
   */
  val norm_cnf_lem_30 : Primstrategy[Tlseq, Tlseq]  = StrategyFct.prims_lem("cnf lem 3",parsedvalue4283)
  /**
   * Lazy strategy tagged with the cnf hash.
   */
  val norm_cnf_lem_3 = new Strategy[Tlseq, Tlseq](Hashval.hashval_tlcnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_cnf_lem_30.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when the rule offers nothing.
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        // Lifts each forced result using this lemma's match data.
        val upstate = norm_cnf_lem_30.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tlcnf))
  /**
   * Eager form.
   */
  def norm_cnf_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_cnf_lem_30.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = norm_cnf_lem_30.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }
  /**
   * Context variant under List(1, 2).
   */
  val norm_cnf_ctxtlem_3 = StrategyFct.s_path_prefix(List(1, 2), norm_cnf_lem_3)
  val norm_cnf_ctxtprimlem_3 = StrategyFct.prims_path_prefix(List(1, 2), norm_cnf_lem_30)
  def norm_cnf_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Created once per method call and reused by the closure.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 2), norm_cnf_lem_30)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      // The up step needs the original state and mt2 from the prefixed down step.
      val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * Weak-next monotonicity for tl-cnf. In this family the weak variant is declared first, unlike
   * the dnf family.
   */
  private val parsedvalue4284: PatExpr = Parse.parse_patexpr("""\W ($Phi1 -> $Phi2) -> (   tl-cnf($tau, $blck, \W $Phi1)
                                   -> tl-cnf($tau, $blck, \W $Phi2) )""")
  /**
   * Primitive named "cnf lem 4 wnx".
   */
  val norm_cnf_lem_4_wnx0 : Primstrategy[Tlseq, Tlseq]  = StrategyFct.prims_lem("cnf lem 4 wnx", parsedvalue4284)
  /**
   * Lazy strategy over it.
   */
  val norm_cnf_lem_4_wnx = new Strategy[Tlseq, Tlseq](Hashval.hashval_tlcnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_cnf_lem_4_wnx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when no inner option exists.
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = norm_cnf_lem_4_wnx0.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tlcnf))
  /**
   * Eager form.
   */
  def norm_cnf_lem_4_wnx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_cnf_lem_4_wnx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = norm_cnf_lem_4_wnx0.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }
  /**
   * Context variant under List(1, 3, 0).
   */
  val norm_cnf_ctxtlem_4_wnx = StrategyFct.s_path_prefix(List(1, 3, 0), norm_cnf_lem_4_wnx)
  val norm_cnf_ctxtprimlem_4_wnx = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_cnf_lem_4_wnx0)
  def norm_cnf_ctxtlem_4_wnx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Prefixed primitive created once per call.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_cnf_lem_4_wnx0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * Strong-next monotonicity for tl-cnf, with \W (Phi1 -> Phi2) as the premise.
   */
  private val parsedvalue4285: PatExpr = Parse.parse_patexpr("""\W ($Phi1 -> $Phi2) -> (   tl-cnf($tau, $blck, \X $Phi1)
                                   -> tl-cnf($tau, $blck, \X $Phi2) )""")
  /**
   * Primitive named "cnf lem 4 snx".
   */
  val norm_cnf_lem_4_snx0 : Primstrategy[Tlseq, Tlseq]  = StrategyFct.prims_lem("cnf lem 4 snx", parsedvalue4285)
  /**
   * Lazy strategy over it.
   */
  val norm_cnf_lem_4_snx = new Strategy[Tlseq, Tlseq](Hashval.hashval_tlcnf,
    (rule: Tlrule[Tlseq, Tlseq]) => Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_cnf_lem_4_snx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val opts = rule.r_func(downstate2)
      // Basicfuns.fail is invoked when no inner option exists.
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = norm_cnf_lem_4_snx0.prims_upfun()(state, mt2, rulestate)
        upstate
      }))
    }, Hashval.hashval_tlcnf))
  /**
   * Eager form.
   */
  def norm_cnf_lem_4_snx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = norm_cnf_lem_4_snx0.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = norm_cnf_lem_4_snx0.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }
  /**
   * s_or2 lists the strong version first, the same order as norm_dnf_lem_4, even though the weak
   * one is declared earlier. The eager form below keeps that order.
   */
  val norm_cnf_lem_4: Strategy[Tlseq, Tlseq] = StrategyFct.s_or2(norm_cnf_lem_4_snx, norm_cnf_lem_4_wnx)
  def norm_cnf_lem_4_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.sfun_or2(norm_cnf_lem_4_snx_fun, norm_cnf_lem_4_wnx_fun)(x0)
  /**
   * Strong-next context variant under the same path as the weak one.
   */
  val norm_cnf_ctxtlem_4_snx = StrategyFct.s_path_prefix(List(1, 3, 0), norm_cnf_lem_4_snx)
  val norm_cnf_ctxtprimlem_4_snx = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_cnf_lem_4_snx0)
  def norm_cnf_ctxtlem_4_snx_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Created once per method call.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 3, 0), norm_cnf_lem_4_snx0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun()(state)
      val (downstate2, mt2) = (downstate, mt)
      val rulestate = (ruf)(downstate2)
      val upstate = pstrat.prims_upfun()(state, mt2, rulestate)
      upstate
    }
  }

  /**
   * Definitional unfolding of tl-cnf into the disjunction tau or blck or phi; it is the first rule
   * of norm_cnf.
   */
  private val parsedvalue4286: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, $phi) <-> $tau or $blck or $phi""")
  /**
   * Primitive named "cnf".
   */
  val norm_cnf_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf", parsedvalue4286)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_h: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_h0.primr_hash, norm_cnf_h0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_h0.primr_testfunc(state)
      List((norm_cnf_h0.primr_name, () => norm_cnf_h0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_h0.primr_testfunc(state)
    val rulestate = norm_cnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Strong next of false never holds, so \X false is false. norm_cnf tries this on each disjunct.
   */
  private val parsedvalue4287: PatExpr = Parse.parse_patexpr("""(\X false) <-> false""")
  /**
   * Named "snx false".
   */
  val norm_snx_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("snx false", parsedvalue4287)
  /**
   * Single-option Tlrule.
   */
  val norm_snx_false: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_snx_false0.primr_hash, norm_snx_false0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_snx_false0.primr_testfunc(state)
      List((norm_snx_false0.primr_name, () => norm_snx_false0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_snx_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_snx_false0.primr_testfunc(state)
    val rulestate = norm_snx_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Dual of norm_dnf: unfold with norm_cnf_h, then traverse the disjunction with
   * prop_dis_traverse, trying prop_dis_false or norm_snx_false at each disjunct. Example:
   * tl-cnf(false, false, \X false) unfolds to false or false or \X false, and every disjunct
   * matches one of the two rules.
   */
  val norm_cnf = r_set_name[Tlseq, Tlseq, Param.LTLMT]("cnf",
    OperatorFct.r_post2(norm_cnf_h,
      StrategyFct.s_traverse[PropDisWithoutBinops.typ, Tlseq, Param.LTLMT](
        PropBasic.prop_dis_traverse,
        OperatorFct.r_or2(
          PropBasic.prop_dis_false,
          norm_snx_false)
      )
    )
  )
  /**
   * Eager mirror from the matching `_fun` parts; it must stay in step with norm_cnf.
   */
  def norm_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(norm_cnf_h_fun,
      StrategyFct.sfun_traverse(PropBasic.prop_dis_traverse_fun,
        OperatorFct.rfun_or2(PropBasic.prop_dis_false_fun, norm_snx_false_fun)))(x0)

  /**
   * A true first argument makes the disjunction true.
   */
  private val parsedvalue4288: PatExpr = Parse.parse_patexpr("""tl-cnf(true, $blck, $Phi) <-> true""")
  /**
   * Named "cnf true 1".
   */
  val norm_cnf_true_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf true 1", parsedvalue4288)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_true_1: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_true_10.primr_hash, norm_cnf_true_10.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_true_10.primr_testfunc(state)
      List((norm_cnf_true_10.primr_name, () => norm_cnf_true_10.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_true_1_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_true_10.primr_testfunc(state)
    val rulestate = norm_cnf_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A true second argument makes tl-cnf true.
   */
  private val parsedvalue4289: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, true, $Phi) <-> true""")
  /**
   * Named "cnf true 3"; it is also the first rule tried in norm_cnf_norms_3.
   */
  val norm_cnf_true_30: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf true 3", parsedvalue4289)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_true_3: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_true_30.primr_hash, norm_cnf_true_30.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_true_30.primr_testfunc(state)
      List((norm_cnf_true_30.primr_name, () => norm_cnf_true_30.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_true_3_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_true_30.primr_testfunc(state)
    val rulestate = norm_cnf_true_30.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A true third argument makes tl-cnf true.
   */
  private val parsedvalue4290: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, true) <-> true""")
  /**
   * Named "cnf true 4".
   */
  val norm_cnf_true_40: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf true 4", parsedvalue4290)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_true_4: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_true_40.primr_hash, norm_cnf_true_40.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_true_40.primr_testfunc(state)
      List((norm_cnf_true_40.primr_name, () => norm_cnf_true_40.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_true_4_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_true_40.primr_testfunc(state)
    val rulestate = norm_cnf_true_40.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Besides a plain true, \W true in the third argument also makes the disjunction true. \X true
   * is only equivalent to not last, so the second rule just swaps the third argument.
   */
  private val parsedvalue4291: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, \W true) <-> true""")
  /**
   * Named "cnf true 4 wnx".
   */
  val norm_cnf_true_4_wnx0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf true 4 wnx", parsedvalue4291)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_true_4_wnx: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_true_4_wnx0.primr_hash, norm_cnf_true_4_wnx0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_true_4_wnx0.primr_testfunc(state)
      List((norm_cnf_true_4_wnx0.primr_name, () => norm_cnf_true_4_wnx0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_true_4_wnx_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_true_4_wnx0.primr_testfunc(state)
    val rulestate = norm_cnf_true_4_wnx0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Replaces \X true with not last. norm_cnf_blck_lst_pos and norm_cnf_blck_lst_neg match not last
   * in third position.
   */
  private val parsedvalue4292: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, \X true) <-> tl-cnf($tau, $blck, not last)""")
  /**
   * Named "cnf true 4 snx".
   */
  val norm_cnf_true_4_snx0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf true 4 snx", parsedvalue4292)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_true_4_snx: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_true_4_snx0.primr_hash, norm_cnf_true_4_snx0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_true_4_snx0.primr_testfunc(state)
      List((norm_cnf_true_4_snx0.primr_name, () => norm_cnf_true_4_snx0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_true_4_snx_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_true_4_snx0.primr_testfunc(state)
    val rulestate = norm_cnf_true_4_snx0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * With blocked in second position and not last third, the second argument becomes false. The
   * result tl-cnf(tau, false, not last) is the left side of norm_cnf_last_new.
   */
  private val parsedvalue4293: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, blocked, not last) <-> tl-cnf($tau, false, not last)""")
  /**
   * Named "cnf blck lst p".
   */
  val norm_cnf_blck_lst_pos0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf blck lst p", parsedvalue4293)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_blck_lst_pos: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_blck_lst_pos0.primr_hash, norm_cnf_blck_lst_pos0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_blck_lst_pos0.primr_testfunc(state)
      List((norm_cnf_blck_lst_pos0.primr_name, () => norm_cnf_blck_lst_pos0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_blck_lst_pos_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_blck_lst_pos0.primr_testfunc(state)
    val rulestate = norm_cnf_blck_lst_pos0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * With not blocked second and not last third, the whole tl-cnf is true.
   */
  private val parsedvalue4294: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, not blocked, not last) <-> true""")
  /**
   * Named "cnf blck lst n".
   */
  val norm_cnf_blck_lst_neg0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf blck lst n", parsedvalue4294)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_blck_lst_neg: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_blck_lst_neg0.primr_hash, norm_cnf_blck_lst_neg0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_blck_lst_neg0.primr_testfunc(state)
      List((norm_cnf_blck_lst_neg0.primr_name, () => norm_cnf_blck_lst_neg0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_blck_lst_neg_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_blck_lst_neg0.primr_testfunc(state)
    val rulestate = norm_cnf_blck_lst_neg0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The cnf unfolding again, under the name "cnf pst" for the post step.
   */
  private val parsedvalue4295: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, $phi) <-> $tau or $blck or $phi""")
  /**
   * Primitive named "cnf pst".
   */
  val norm_cnf_pst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf pst", parsedvalue4295)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_pst_h: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_pst_h0.primr_hash, norm_cnf_pst_h0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_pst_h0.primr_testfunc(state)
      List((norm_cnf_pst_h0.primr_name, () => norm_cnf_pst_h0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_pst_h_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_pst_h0.primr_testfunc(state)
    val rulestate = norm_cnf_pst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Unfolds and then applies prop_simplify; norm_posts lists it for the cnf family.
   */
  val norm_cnf_pst = r_set_name[Tlseq, Tlseq, Param.LTLMT]("cnf pst",
    OperatorFct.r_post2(norm_cnf_pst_h, PropSimp.prop_simplify))
  /**
   * Eager mirror.
   */
  def norm_cnf_pst_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(norm_cnf_pst_h_fun, PropSimp.prop_simplify_fun)(x0)

  /**
   * Turns tl-cnf(tau, false, not last) into a disjunction of two tl-dnf terms: tau and last, and
   * tl-dnf(true, true, \X true), which by norm_dnf_h reduces to \X true.
   */
  private val parsedvalue4296: PatExpr = Parse.parse_patexpr("""    tl-cnf($tau, false, not last)
            <->    tl-dnf($tau, true, last)
                or tl-dnf(true, true, \X true)""")
  /**
   * Primitive named "cnf last".
   */
  val norm_cnf_last_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf last", parsedvalue4296)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_last_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_last_new0.primr_hash, norm_cnf_last_new0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_last_new0.primr_testfunc(state)
      List((norm_cnf_last_new0.primr_name, () => norm_cnf_last_new0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_last_new_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_last_new0.primr_testfunc(state)
    val rulestate = norm_cnf_last_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Wrapped by r_dnfp, as are all three cnf case rules.
   */
  val norm_cnf_last = r_dnfp(norm_cnf_last_new)

  /**
   * Handles \W Phi in third position, giving three tl-dnf disjuncts with true padding. Example:
   * tl-dnf(true, true, \W Phi) unfolds to true and true and \W Phi, which is \W Phi.
   */
  private val parsedvalue4297: PatExpr = Parse.parse_patexpr("""    tl-cnf($tau, $blck, \W $Phi)
            <->    tl-dnf($tau, true, \X true)
                or tl-dnf(true, $blck, \X true)
                or tl-dnf(true, true, \W $Phi)""")
  /**
   * Primitive named "cnf step".
   */
  val norm_cnf_step_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf step", parsedvalue4297)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_step_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_step_new0.primr_hash, norm_cnf_step_new0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_step_new0.primr_testfunc(state)
      List((norm_cnf_step_new0.primr_name, () => norm_cnf_step_new0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_step_new_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_step_new0.primr_testfunc(state)
    val rulestate = norm_cnf_step_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Case rule; its position in norm_cases and norm_complex_case is fifth.
   */
  val norm_cnf_step = r_dnfp(norm_cnf_step_new)

  /**
   * Handles \X Phi in third position; the padding disjuncts use \W true.
   */
  private val parsedvalue4298: PatExpr = Parse.parse_patexpr("""    tl-cnf($tau, $blck, \X $Phi)
            <->    tl-dnf($tau, true, \W true)
                or tl-dnf(true, $blck, \W true)
                or tl-dnf(true, true, \X $Phi)""")
  /**
   * Primitive named "cnf wstep".
   */
  val norm_cnf_wstep_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf wstep", parsedvalue4298)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_wstep_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_wstep_new0.primr_hash, norm_cnf_wstep_new0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_wstep_new0.primr_testfunc(state)
      List((norm_cnf_wstep_new0.primr_name, () => norm_cnf_wstep_new0.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_wstep_new_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_wstep_new0.primr_testfunc(state)
    val rulestate = norm_cnf_wstep_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Wrapped by r_dnfp.
   */
  val norm_cnf_wstep = r_dnfp(norm_cnf_wstep_new)

  /**
   * Turns a bare false into \X false, the shape norm_cnf_wstep_new matches, with Phi = false.
   */
  private val parsedvalue4299: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, false) <-> tl-cnf($tau, $blck, \X false)""")
  /**
   * Named "cnf false 4".
   */
  val norm_cnf_false_40: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf false 4", parsedvalue4299)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_false_4: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_false_40.primr_hash, norm_cnf_false_40.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_false_40.primr_testfunc(state)
      List((norm_cnf_false_40.primr_name, () => norm_cnf_false_40.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_false_4_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_false_40.primr_testfunc(state)
    val rulestate = norm_cnf_false_40.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Turns last into \W false, the shape norm_cnf_step_new matches, with Phi = false.
   */
  private val parsedvalue4300: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, last) <-> tl-cnf($tau, $blck, \W false)""")
  /**
   * Named "cnf last 4".
   */
  val norm_cnf_last_40: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("cnf last 4", parsedvalue4300)
  /**
   * Single-option Tlrule.
   */
  val norm_cnf_last_4: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](norm_cnf_last_40.primr_hash, norm_cnf_last_40.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = norm_cnf_last_40.primr_testfunc(state)
      List((norm_cnf_last_40.primr_name, () => norm_cnf_last_40.primr_appfunc(state, rulearg)))
    })
  /**
   * Eager form.
   */
  def norm_cnf_last_4_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = norm_cnf_last_40.primr_testfunc(state)
    val rulestate = norm_cnf_last_40.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Eight lemma strategies, the four dnf ones first and then the four cnf ones, with cnf weak next
   * listed before strong.
   */
  val norm_lems : List[Strategy[Tlseq, Tlseq]] = List(norm_dnf_lem_1, norm_dnf_lem_3, norm_dnf_lem_4_snx, norm_dnf_lem_4_wnx,
    norm_cnf_lem_1, norm_cnf_lem_3, norm_cnf_lem_4_wnx, norm_cnf_lem_4_snx)
  /**
   * Same eight lemmas in the same order, each paired with its family hash, so index i in both
   * lists names the same lemma.
   */
  val norm_lem_funs : List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((Hashval.hashval_tldnf, norm_dnf_lem_1_fun), (Hashval.hashval_tldnf, norm_dnf_lem_3_fun),
      (Hashval.hashval_tldnf, norm_dnf_lem_4_snx_fun), (Hashval.hashval_tldnf, norm_dnf_lem_4_wnx_fun),
    (Hashval.hashval_tlcnf, norm_cnf_lem_1_fun), (Hashval.hashval_tlcnf, norm_cnf_lem_3_fun),
      (Hashval.hashval_tlcnf, norm_cnf_lem_4_wnx_fun), (Hashval.hashval_tlcnf, norm_cnf_lem_4_snx_fun))

	/**
	 * s_to_hs attaches the family hash to each path-prefixed strategy. The order matches norm_lems
	 * entry for entry.
	 */
	val norm_ctxtlems : List[Strategy[Tlseq, Tlseq]] = List(s_to_hs(Hashval.hashval_tldnf, norm_dnf_ctxtlem_1), s_to_hs(Hashval.hashval_tldnf, norm_dnf_ctxtlem_3),
	  s_to_hs(Hashval.hashval_tldnf, norm_dnf_ctxtlem_4_snx), s_to_hs(Hashval.hashval_tldnf, norm_dnf_ctxtlem_4_wnx),
	  s_to_hs(Hashval.hashval_tlcnf, norm_cnf_ctxtlem_1), s_to_hs(Hashval.hashval_tlcnf, norm_cnf_ctxtlem_3),
	  s_to_hs(Hashval.hashval_tlcnf, norm_cnf_ctxtlem_4_wnx), s_to_hs(Hashval.hashval_tlcnf, norm_cnf_ctxtlem_4_snx))

  // Eager context lemmas with their hashes, in the same order as norm_ctxtlems.
  val norm_ctxtlem_funs : List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((Hashval.hashval_tldnf, norm_dnf_ctxtlem_1_fun), (Hashval.hashval_tldnf, norm_dnf_ctxtlem_3_fun),
      (Hashval.hashval_tldnf, norm_dnf_ctxtlem_4_snx_fun), (Hashval.hashval_tldnf, norm_dnf_ctxtlem_4_wnx_fun),
      (Hashval.hashval_tlcnf, norm_cnf_ctxtlem_1_fun), (Hashval.hashval_tlcnf, norm_cnf_ctxtlem_3_fun),
      (Hashval.hashval_tlcnf, norm_cnf_ctxtlem_4_wnx_fun), (Hashval.hashval_tlcnf, norm_cnf_ctxtlem_4_snx_fun))

  // The six case rules, dnf then cnf, in last, step, wstep order.
  val norm_complex_case : List[Tlrule[Tlseq, Tlseq]] = List(norm_dnf_last, norm_dnf_step, norm_dnf_wstep,
    norm_cnf_last, norm_cnf_step, norm_cnf_wstep)

  // Twelve simplifications, each wrapped by r_to_nhr with its hash and a label that equals the
  // name given to its primitive or to r_set_name.
  val norm_simps : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(Hashval.hashval_tldnf,"dnf", norm_dnf), r_to_nhr(Hashval.hashval_tldnf,"dnf false 1", norm_dnf_false_1), r_to_nhr(Hashval.hashval_tldnf,"dnf false 3", norm_dnf_false_3),
    r_to_nhr(Hashval.hashval_tldnf,"dnf false 4", norm_dnf_false_4), r_to_nhr(Hashval.hashval_tldnf,"dnf false 4 snx", norm_dnf_false_4_snx), r_to_nhr(Hashval.hashval_tldnf,"dnf false 4 wnx", norm_dnf_false_4_wnx),
    r_to_nhr(Hashval.hashval_tlcnf,"cnf", norm_cnf), r_to_nhr(Hashval.hashval_tlcnf,"cnf true 1", norm_cnf_true_1), r_to_nhr(Hashval.hashval_tlcnf,"cnf true 3", norm_cnf_true_3),
    r_to_nhr(Hashval.hashval_tlcnf,"cnf true 4", norm_cnf_true_4), r_to_nhr(Hashval.hashval_tlcnf,"cnf true 4 wnx", norm_cnf_true_4_wnx), r_to_nhr(Hashval.hashval_tlcnf,"cnf true 4 snx", norm_cnf_true_4_snx))

  // Eager counterparts of norm_simps in the same order, paired with the same hashes.
  val norm_simp_funs : List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_tldnf, norm_dnf_fun), (Hashval.hashval_tldnf, norm_dnf_false_1_fun), (Hashval.hashval_tldnf, norm_dnf_false_3_fun),
      (Hashval.hashval_tldnf, norm_dnf_false_4_fun), (Hashval.hashval_tldnf, norm_dnf_false_4_snx_fun), (Hashval.hashval_tldnf, norm_dnf_false_4_wnx_fun),
    (Hashval.hashval_tlcnf, norm_cnf_fun), (Hashval.hashval_tlcnf, norm_cnf_true_1_fun), (Hashval.hashval_tlcnf, norm_cnf_true_3_fun),
    (Hashval.hashval_tlcnf, norm_cnf_true_4_fun), (Hashval.hashval_tlcnf, norm_cnf_true_4_wnx_fun), (Hashval.hashval_tlcnf, norm_cnf_true_4_snx_fun))

  // norm_simps without the two unfolding rules norm_dnf and norm_cnf, which leaves ten rules.
  val norm_simps_nfs : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(Hashval.hashval_tldnf,"dnf false 1", norm_dnf_false_1), r_to_nhr(Hashval.hashval_tldnf,"dnf false 3", norm_dnf_false_3),
    r_to_nhr(Hashval.hashval_tldnf,"dnf false 4", norm_dnf_false_4), r_to_nhr(Hashval.hashval_tldnf,"dnf false 4 snx", norm_dnf_false_4_snx), r_to_nhr(Hashval.hashval_tldnf,"dnf false 4 wnx", norm_dnf_false_4_wnx),
    r_to_nhr(Hashval.hashval_tlcnf,"cnf true 1", norm_cnf_true_1), r_to_nhr(Hashval.hashval_tlcnf,"cnf true 3", norm_cnf_true_3),
    r_to_nhr(Hashval.hashval_tlcnf,"cnf true 4", norm_cnf_true_4), r_to_nhr(Hashval.hashval_tlcnf,"cnf true 4 wnx", norm_cnf_true_4_wnx), r_to_nhr(Hashval.hashval_tlcnf,"cnf true 4 snx", norm_cnf_true_4_snx))

  // Eager counterparts of norm_simps_nfs, in matching order.
  val norm_simp_funs_nfs : List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_tldnf, norm_dnf_false_1_fun), (Hashval.hashval_tldnf, norm_dnf_false_3_fun),
      (Hashval.hashval_tldnf, norm_dnf_false_4_fun), (Hashval.hashval_tldnf, norm_dnf_false_4_snx_fun), (Hashval.hashval_tldnf, norm_dnf_false_4_wnx_fun),
      (Hashval.hashval_tlcnf, norm_cnf_true_1_fun), (Hashval.hashval_tlcnf, norm_cnf_true_3_fun),
      (Hashval.hashval_tlcnf, norm_cnf_true_4_fun), (Hashval.hashval_tlcnf, norm_cnf_true_4_wnx_fun), (Hashval.hashval_tlcnf, norm_cnf_true_4_snx_fun))

  // Lists the same six rules in the same order as norm_complex_case.
  val norm_cases : List[Tlrule[Tlseq, Tlseq]] = List(norm_dnf_last, norm_dnf_step, norm_dnf_wstep,
    norm_cnf_last, norm_cnf_step, norm_cnf_wstep)

  // Four rules that rewrite a bare third argument (true, not last, false, last) into a
  // next-operator form that the case rules match.
  val norm_pres : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(Hashval.hashval_tldnf,"dnf true 4", norm_dnf_true_4), r_to_nhr(Hashval.hashval_tldnf,"dnf not last 4", norm_dnf_not_last_4),
    r_to_nhr(Hashval.hashval_tlcnf,"cnf false 4", norm_cnf_false_4), r_to_nhr(Hashval.hashval_tlcnf,"cnf last 4", norm_cnf_last_4))

  // Eager counterparts of norm_pres, with matching hashes and order.
  val norm_pre_funs : List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_tldnf, norm_dnf_true_4_fun), (Hashval.hashval_tldnf, norm_dnf_not_last_4_fun),
      (Hashval.hashval_tlcnf, norm_cnf_false_4_fun), (Hashval.hashval_tlcnf, norm_cnf_last_4_fun))

  // One post rule per family, dnf first.
  val norm_posts : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(Hashval.hashval_tldnf,"dnf pst",norm_dnf_pst), r_to_nhr(Hashval.hashval_tlcnf,"cnf pst",norm_cnf_pst))

  // Eager counterparts of norm_posts, in the same order.
  val norm_post_funs : List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_tldnf, norm_dnf_pst_fun), (Hashval.hashval_tlcnf, norm_cnf_pst_fun))

  // The two blocked/last rules applied by norm_dnf_normalize.
  val norm_dnf_norms : List[Tlrule[Tlseq, Tlseq]] = List(norm_dnf_blck_lst_pos, norm_dnf_blck_lst_neg)

  // Eager counterparts, in the same order.
  val norm_dnf_norm_funs : List[Tlstate[Tlseq] => Tlstate[Tlseq]] = List(norm_dnf_blck_lst_pos_fun, norm_dnf_blck_lst_neg_fun)

  // Holds only for an application whose function is an operator named exactly tl-dnf. The &&
  // short-circuits, so fct and opsym are read only after app and opp have passed.
  def is_dnfexpr(x:Expr): Boolean = x.app && x.fct.opp && x.fct.opsym.name == "tl-dnf"
  // Same test for the tl-cnf operator name.
  def is_cnfexpr(x:Expr): Boolean = x.app && x.fct.opp && x.fct.opsym.name == "tl-cnf"

  // Pre-order traversal with prop_dis_traverse. At each node whose expression passes is_dnfexpr,
  // the two blocked/last rules are tried. Example: in q or tl-dnf(t, blocked, last), the second
  // disjunct becomes false.
  val norm_dnf_normalize = s_traverse_pre[PropConWithoutBinops.typ, Tlseq, LTLMT](prop_dis_traverse,
    r_or_testexpr(is_dnfexpr, norm_dnf_norms))

  // Eager form, built from prop_dis_traverse_fun and the matching function list.
  def norm_dnf_normalize_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    sfun_traverse_pre(prop_dis_traverse_fun, rfun_or_testexpr(is_dnfexpr, norm_dnf_norm_funs))(x0)


  // Three cnf rules tried on tl-cnf nodes: a true second argument, then the blocked and not
  // blocked combinations with not last.
  val norm_cnf_norms_3 : List[Tlrule[Tlseq, Tlseq]] = List(norm_cnf_true_3, norm_cnf_blck_lst_pos, norm_cnf_blck_lst_neg)

  // Eager counterparts, in the same order.
  val norm_cnf_norm_3_funs: List[Tlstate[Tlseq] => Tlstate[Tlseq]] = List(norm_cnf_true_3_fun, norm_cnf_blck_lst_pos_fun, norm_cnf_blck_lst_neg_fun)

  // Pre-order traversal with prop_con_traverse, trying norm_cnf_norms_3 only where is_cnfexpr
  // holds.
  val norm_cnf_normalize = s_traverse_pre[PropDisWithoutBinops.typ, Tlseq, LTLMT](prop_con_traverse,
    r_or_testexpr(is_cnfexpr, norm_cnf_norms_3))

  // Eager form, using prop_con_traverse_fun and the three eager rules.
  def norm_cnf_normalize_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    sfun_traverse_pre(prop_con_traverse_fun, rfun_or_testexpr(is_cnfexpr, norm_cnf_norm_3_funs))(x0)

}
