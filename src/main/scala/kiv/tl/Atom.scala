/*
 * Defines temporal-logic rewrite rules for atomic formulas: state formulas matched by $tau, the
 * blocked predicate, and the bracketed pblocked form over a variable list. Each rule is written as
 * an equivalence parsed from pattern text into a Primtlrule. It is then exposed twice, as a Tlrule
 * that returns one named, deferred application and as a _fun that tests and applies at once. The
 * vlblocked rules read GlobalOptions.tlwithdefinedness on every call to choose between two pattern
 * variants. atom_dnf_tst splits a conjunction into state, blocked and next parts for the generic
 * DNF rule, and the rules are finally grouped into hash-keyed lists.
 */
package kiv.tl

import kiv.util.{Basicfuns, GlobalOptions, Hashval}
import kiv.util.Hashval._
import kiv.expr.Expr
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.mvmatch.PatPair
import kiv.parser.Parse._
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig._
import OperatorFct._
import Genrule._
import PropSimp._
import Param._

object Atom {

  // tau normal form rule
  private val parsedvalue4245 = parse_patexpr("""$tau <->    $tau and last
                            or $tau and \X true""")
  /**
   * Rewrites a formula bound to $tau into the split between last and a following step; the
   * sparam_tau check on taumv decides which formulas may bind $tau.
   */
  val atom_tau0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("tau", parsedvalue4245, sparam_tau(taumv))

  /**
   * Every Tlrule here follows the same shape: the test function runs as soon as the rule is
   * consulted with a state, and only primr_appfunc is deferred in the thunk, so any failure of the
   * test shows up before a candidate is listed.
   */
  val atom_tau: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_tau0.primr_hash, atom_tau0.primr_name, state => {
    val rulearg = atom_tau0.primr_testfunc(state)
    List((atom_tau0.primr_name, () => atom_tau0.primr_appfunc(state, rulearg)))
  })

  /**
   * Direct counterpart of atom_tau: runs test and application back to back and returns the
   * resulting state, for callers that hold plain functions rather than Tlrules.
   */
  def atom_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_tau0.primr_testfunc(state)
    val rulestate = atom_tau0.primr_appfunc(state, rulearg)
    rulestate
  }

  // boolean rules

  private val parsedvalue4246a = parse_patexpr("""false <-> false""")
  /**
   * Identity equivalence with no parameter check, built by primr_mlem rather than primr_pmlem.
   */
  val atom_false_dnf0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("false dnf", parsedvalue4246a)

  val atom_false_dnf: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_false_dnf0.primr_hash, atom_false_dnf0.primr_name, state => {
    val rulearg = atom_false_dnf0.primr_testfunc(state)
    List((atom_false_dnf0.primr_name, () => atom_false_dnf0.primr_appfunc(state, rulearg)))
  })

  def atom_false_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_false_dnf0.primr_testfunc(state)
    val rulestate = atom_false_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  private val parsedvalue4246 = parse_patexpr("""$tau <-> tl-dnf($tau, true, \W true)""")
  /**
   * The tl-dnf arguments give a state part, a blocked part and a next part; true and \W true are
   * the same defaults atom_dnf_app substitutes when no blocked or next conjunct is present.
   */
  val atom_tau_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("tau dnf", parsedvalue4246, sparam_tau_not_false(taumv))
  val atom_tau_dnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_tau_dnf_new0.primr_hash, atom_tau_dnf_new0.primr_name, state => {
    val rulearg = atom_tau_dnf_new0.primr_testfunc(state)
    List((atom_tau_dnf_new0.primr_name, () => atom_tau_dnf_new0.primr_appfunc(state, rulearg)))
  })
  def atom_tau_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_tau_dnf_new0.primr_testfunc(state)
    val rulestate = atom_tau_dnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The rule and its _fun are wrapped by r_dnfp and rfun_dnfp respectively; keep the two wrappers
   * paired so both forms behave alike.
   */
  val atom_tau_dnf: Tlrule[Tlseq, Tlseq] = r_dnfp(atom_tau_dnf_new)
  def atom_tau_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_dnfp(atom_tau_dnf_new_fun _)(x0)

  private val parsedvalue4247a = parse_patexpr("""true <-> true""")
  /**
   * CNF counterpart of the false rule: an identity on true with no parameter check.
   */
  val atom_true_cnf0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("true cnf", parsedvalue4247a)

  val atom_true_cnf: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_true_cnf0.primr_hash, atom_true_cnf0.primr_name, state => {
    val rulearg = atom_true_cnf0.primr_testfunc(state)
    List((atom_true_cnf0.primr_name, () => atom_true_cnf0.primr_appfunc(state, rulearg)))
  })

  def atom_true_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_true_cnf0.primr_testfunc(state)
    val rulestate = atom_true_cnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  private val parsedvalue4247 = parse_patexpr("""$tau <-> tl-cnf($tau, false, \X false)""")
  /**
   * Dual of the tau DNF rule, using false and \X false as the neutral blocked and next parts;
   * sparam_tau_not_true gates which formulas may bind $tau.
   */
  val atom_tau_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("tau cnf", parsedvalue4247, sparam_tau_not_true(taumv))
  val atom_tau_cnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_tau_cnf_new0.primr_hash, atom_tau_cnf_new0.primr_name, state => {
    val rulearg = atom_tau_cnf_new0.primr_testfunc(state)
    List((atom_tau_cnf_new0.primr_name, () => atom_tau_cnf_new0.primr_appfunc(state, rulearg)))
  })
  def atom_tau_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_tau_cnf_new0.primr_testfunc(state)
    val rulestate = atom_tau_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Paired with rfun_cnfp below in the same way the DNF rules pair r_dnfp with rfun_dnfp.
   */
  val atom_tau_cnf: Tlrule[Tlseq, Tlseq] = r_cnfp(atom_tau_cnf_new)
  def atom_tau_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_cnfp(atom_tau_cnf_new_fun _)(x0)

  private val parsedvalue4248 = parse_patexpr("""$tau <-> $tau""")
  /**
   * Rewrites $tau to itself, so its whole effect rests on whether the sparam_tau check accepts the
   * formula.
   */
  val atom_tau_taup0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("tau tau?", parsedvalue4248, sparam_tau(taumv))

  val atom_tau_taup: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_tau_taup0.primr_hash, atom_tau_taup0.primr_name, state => {
    val rulearg = atom_tau_taup0.primr_testfunc(state)
    List((atom_tau_taup0.primr_name, () => atom_tau_taup0.primr_appfunc(state, rulearg)))
  })

  def atom_tau_taup_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_tau_taup0.primr_testfunc(state)
    val rulestate = atom_tau_taup0.primr_appfunc(state, rulearg)
    rulestate
  }

  // conditions only need to be true, false or something new rule
  private val parsedvalue4249 = parse_patexpr("""$tau <-> $tau""")
  /**
   * Also an identity rewrite; the sparam_cnd check on taumv is what decides whether it applies.
   */
  val atom_tau_condp0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("tau cond?", parsedvalue4249, sparam_cnd(taumv))

  val atom_tau_condp: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_tau_condp0.primr_hash, atom_tau_condp0.primr_name, state => {
    val rulearg = atom_tau_condp0.primr_testfunc(state)
    List((atom_tau_condp0.primr_name, () => atom_tau_condp0.primr_appfunc(state, rulearg)))
  })

  def atom_tau_condp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_tau_condp0.primr_testfunc(state)
    val rulestate = atom_tau_condp0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Runs the condition check first and then prop_simplifier, as a single sequenced rule.
   */
  val atom_cnd_simplifier = r_seq2(atom_tau_condp, prop_simplifier)

  // choose calculation rule

  val atom_tau_calc_dnf: Tlrule[Tlseq, Tlseq] = atom_tau_dnf_new
  val atom_tau_calc_cnf: Tlrule[Tlseq, Tlseq] = atom_tau_cnf_new
  /**
   * The _fun aliases must follow the rule aliases above; switching one calculation rule without
   * the other would make the two entry points disagree.
   */
  def atom_tau_calc_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = atom_tau_dnf_new_fun(x0)
  def atom_tau_calc_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = atom_tau_cnf_new_fun(x0)

  // Now for the predicate "blocked".

  private val parsedvalue4250 = parse_patexpr("""blocked <-> blocked and \X true""")
  /**
   * States that blocked always comes with a following step.
   */
  val atom_blck0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("blck", parsedvalue4250)

  val atom_blck: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_blck0.primr_hash, atom_blck0.primr_name, state => {
    val rulearg = atom_blck0.primr_testfunc(state)
    List((atom_blck0.primr_name, () => atom_blck0.primr_appfunc(state, rulearg)))
  })

  def atom_blck_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_blck0.primr_testfunc(state)
    val rulestate = atom_blck0.primr_appfunc(state, rulearg)
    rulestate
  }

  private val parsedvalue4251 = parse_patexpr("""last -> (blocked <-> false)""")
  val atom_last_blck0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    // Built with prop_primmlem_pre, which takes the last premise of the implication as a
    // precondition for rewriting blocked to false.
    prop_primmlem_pre("last blck", parsedvalue4251)

  val atom_last_blck: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_last_blck0.primr_hash, atom_last_blck0.primr_name, state => {
    val rulearg = atom_last_blck0.primr_testfunc(state)
    List((atom_last_blck0.primr_name, () => atom_last_blck0.primr_appfunc(state, rulearg)))
  })

  def atom_last_blck_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_last_blck0.primr_testfunc(state)
    val rulestate = atom_last_blck0.primr_appfunc(state, rulearg)
    rulestate
  }

  // DNF and CNF rules for the blocked predicate

  private val parsedvalue4256 = parse_patexpr("""blocked <-> tl-dnf(true, blocked, \X true)""")
  /**
   * Places blocked in the middle (blocked) slot of tl-dnf, with true for the state part and \X
   * true for the next part.
   */
  val atom_blocked_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("blocked dnf", parsedvalue4256)
  val atom_blocked_dnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_blocked_dnf_new0.primr_hash, atom_blocked_dnf_new0.primr_name, state => {
    val rulearg = atom_blocked_dnf_new0.primr_testfunc(state)
    List((atom_blocked_dnf_new0.primr_name, () => atom_blocked_dnf_new0.primr_appfunc(state, rulearg)))
  })
  def atom_blocked_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_blocked_dnf_new0.primr_testfunc(state)
    val rulestate = atom_blocked_dnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Wrapped with r_dnfp and rfun_dnfp like the tau DNF rule.
   */
  val atom_blocked_dnf: Tlrule[Tlseq, Tlseq] = r_dnfp(atom_blocked_dnf_new)
  def atom_blocked_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_dnfp(atom_blocked_dnf_new_fun _)(x0)

  /**
   * The variant used with definedness on adds not lastexc() under the next step; the other variant
   * requires only last.
   */
  private val parsedvalue_exc_4256a = parse_patexpr("""[: $vl2 | pblocked] <-> tl-dnf($tau0, blocked, \X (last and not lastexc()))""")
  private val parsedvalue_noexc_4256a = parse_patexpr("""[: $vl2 | pblocked] <-> tl-dnf($tau0, blocked, \X last)""")

  /**
   * Both variants carry the same rule name and the same sparam_eqlist check on vl2mv and tau0mv,
   * so callers see one rule name whichever is chosen.
   */
  val atom_exc_vlblocked_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("vlblocked dnf", parsedvalue_exc_4256a, sparam_eqlist(vl2mv, tau0mv))
  val atom_noexc_vlblocked_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("vlblocked dnf", parsedvalue_noexc_4256a, sparam_eqlist(vl2mv, tau0mv))

  // choose the correct calculus rule according to the set options
  val atom_vlblocked_dnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_noexc_vlblocked_dnf_new0.primr_hash, atom_noexc_vlblocked_dnf_new0.primr_name, state => {
    // The option is read inside the rule function on every call, not when the object is
    // initialised, so changing it affects later applications without rebuilding the rule.
    if (GlobalOptions.tlwithdefinedness) {
      val rulearg = atom_exc_vlblocked_dnf_new0.primr_testfunc(state)
      List((atom_exc_vlblocked_dnf_new0.primr_name, () => atom_exc_vlblocked_dnf_new0.primr_appfunc(state, rulearg)))
    } else {
      val rulearg = atom_noexc_vlblocked_dnf_new0.primr_testfunc(state)
      List((atom_noexc_vlblocked_dnf_new0.primr_name, () => atom_noexc_vlblocked_dnf_new0.primr_appfunc(state, rulearg)))
    }
  })

  // choose the correct calculus rule according to the set options
  def atom_vlblocked_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = if (GlobalOptions.tlwithdefinedness) {
    // Must branch on the same option as atom_vlblocked_dnf_new so that the rule and function forms
    // pick the same variant.
    val rulearg = atom_exc_vlblocked_dnf_new0.primr_testfunc(state)
    val rulestate = atom_exc_vlblocked_dnf_new0.primr_appfunc(state, rulearg)
    rulestate
  } else {
    val rulearg = atom_noexc_vlblocked_dnf_new0.primr_testfunc(state)
    val rulestate = atom_noexc_vlblocked_dnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Wrapped with r_dnfp and rfun_dnfp like the other DNF rules.
   */
  val atom_vlblocked_dnf: Tlrule[Tlseq, Tlseq] = r_dnfp(atom_vlblocked_dnf_new)
  def atom_vlblocked_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_dnfp(atom_vlblocked_dnf_new_fun _)(x0)

  private val parsedvalue4258 = parse_patexpr("""blocked <-> tl-cnf(false, blocked, \X false)""")
  /**
   * CNF counterpart of blocked dnf, using false and \X false as the neutral parts.
   */
  val atom_blocked_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("blocked cnf", parsedvalue4258)
  val atom_blocked_cnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_blocked_cnf_new0.primr_hash, atom_blocked_cnf_new0.primr_name, state => {
    val rulearg = atom_blocked_cnf_new0.primr_testfunc(state)
    List((atom_blocked_cnf_new0.primr_name, () => atom_blocked_cnf_new0.primr_appfunc(state, rulearg)))
  })
  def atom_blocked_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_blocked_cnf_new0.primr_testfunc(state)
    val rulestate = atom_blocked_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }
  val atom_blocked_cnf: Tlrule[Tlseq, Tlseq] = r_cnfp(atom_blocked_cnf_new)
  def atom_blocked_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_cnfp(atom_blocked_cnf_new_fun _)(x0)

  /**
   * Three conjuncts each fill one slot of tl-cnf and leave the others false: the state part, the
   * blocked part, and the next-step condition, which differs between the two variants only by not
   * lastexc().
   */
  private val parsedvalue_exc_4258a = parse_patexpr(
    """[: $vl2 | pblocked]
                            <->     tl-cnf($tau0, false, \X false)
                                and tl-cnf(false, blocked, \X false)
                                and tl-cnf(false, false, \X (last and not lastexc()))""")
  private val parsedvalue_noexc_4258a = parse_patexpr(
    """[: $vl2 | pblocked]
                            <->     tl-cnf($tau0, false, \X false)
                                and tl-cnf(false, blocked, \X false)
                                and tl-cnf(false, false, \X last)""")

  /**
   * As with the DNF pair, both variants share the rule name "vlblocked cnf" and the same parameter
   * check.
   */
  val atom_exc_vlblocked_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("vlblocked cnf", parsedvalue_exc_4258a, sparam_eqlist(vl2mv, tau0mv))
  val atom_noexc_vlblocked_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("vlblocked cnf", parsedvalue_noexc_4258a, sparam_eqlist(vl2mv, tau0mv))

  // choose the correct calculus rule according to the set options
  val atom_vlblocked_cnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_exc_vlblocked_cnf_new0.primr_hash, atom_exc_vlblocked_cnf_new0.primr_name, state => {
    // Evaluated on every call, exactly as in the DNF selector.
    if (GlobalOptions.tlwithdefinedness) {
      val rulearg = atom_exc_vlblocked_cnf_new0.primr_testfunc(state)
      List((atom_exc_vlblocked_cnf_new0.primr_name, () => atom_exc_vlblocked_cnf_new0.primr_appfunc(state, rulearg)))
    } else {
      val rulearg = atom_noexc_vlblocked_cnf_new0.primr_testfunc(state)
      List((atom_noexc_vlblocked_cnf_new0.primr_name, () => atom_noexc_vlblocked_cnf_new0.primr_appfunc(state, rulearg)))
    }
  })

  // choose the correct calculus rule according to the set options
  def atom_vlblocked_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = if (GlobalOptions.tlwithdefinedness) {
    // Must use the same branch as atom_vlblocked_cnf_new to keep both forms consistent.
    val rulearg = atom_exc_vlblocked_cnf_new0.primr_testfunc(state)
    val rulestate = atom_exc_vlblocked_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  } else {
    val rulearg = atom_noexc_vlblocked_cnf_new0.primr_testfunc(state)
    val rulestate = atom_noexc_vlblocked_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Wrapped with r_cnfp and rfun_cnfp like the other CNF rules.
   */
  val atom_vlblocked_cnf: Tlrule[Tlseq, Tlseq] = r_cnfp(atom_vlblocked_cnf_new)
  def atom_vlblocked_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_cnfp(atom_vlblocked_cnf_new_fun _)(x0)

  /**
   * Accepts blocked and its negation, because && binds tighter than ||; for example, not blocked
   * gives negp true and fma.blockedp true, so the result is true.
   */
  def ablockedp(phi: Expr): Boolean = phi.blockedp || phi.negp && phi.fma.blockedp

  /**
   * True when the formula satisfies snxp, wnxp or lastp; these are the forms that may fill the
   * next slot of tl-dnf.
   */
  def anxp(phi: Expr): Boolean = phi.snxp || phi.wnxp || phi.lastp

  // Now build the conclusion instantiations:
  def atom_dnf_app(taus: List[Expr], blks: List[Expr], nxts: List[Expr]): ((Expr, Expr), Expr) = {
    // Conjoins all state parts into one formula; with taus a and b this gives their conjunction.
    val tau = mk_conjunction(taus)
    // With no blocked conjunct the middle slot becomes true, and with no next conjunct the last
    // slot becomes \W true, matching the tau DNF pattern.
    val blk = if (blks.isEmpty) GlobalSig.true_op else blks.head
    val nxt = if (nxts.isEmpty) mkwnx(GlobalSig.true_op) else nxts.head
    ((tau, blk), nxt)
  }

  // splits phi into state formulas, at most one blocked and at most one next formula
  def atom_dnf_tst(phi: Expr): () => ((Expr, Expr), Expr) = {
    // The partitions run in order, so a conjunct that satisfies plfmap is taken as a state part
    // before ablockedp or anxp is consulted.
    val phis0 = phi.split_conjunction
    val (taus, phis1) = phis0.partition(_.plfmap)
    val (blks, phis2) = phis1.partition(phi => ablockedp(phi))
    // A second blocked or negated-blocked conjunct cannot fit the single middle slot, so the test
    // fails.
    if (blks.length > 1) {
      throw Basicfuns.fail
    }
    val (nxts, phis3) = phis2.partition(phi => anxp(phi))
    // Likewise only one next-like conjunct fits; t and \X p and \W q fails here.
    if (nxts.length > 1) {
      throw Basicfuns.fail
    }
    // Any conjunct left over is neither state, blocked nor next, so the formula is not in the
    // shape tl-dnf expects. For t and blocked and \X p, the result is taus = [t], blks =
    // [blocked], nxts = [\X p], and nothing remains.
    if (phis3.nonEmpty) {
      throw Basicfuns.fail
    }
    () => atom_dnf_app(taus, blks, nxts)
  }

  private val parsedvalue4260 = parse_patexpr("""$phi <-> tl-dnf($tau, $blck, $psi)""")
  val atom_dnf0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    // The result shape ((tau, blk), nxt) of atom_dnf_tst lines up with the pattern pair ((taumv,
    // blckmv), psimv), and the whole lemma is wrapped by primr_dnfp.
    primr_dnfp(primr_pmlem("atom dnf",
      parsedvalue4260,
      mksparam(phimv, PatPair.toPatPair((new PatPair(taumv, blckmv), psimv)), (phi: Expr) => atom_dnf_tst(phi))))

  /**
   * Because primr_testfunc runs eagerly, the failures thrown by atom_dnf_tst surface when this
   * rule is consulted, not when its thunk runs.
   */
  val atom_dnf: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_dnf0.primr_hash, atom_dnf0.primr_name, state => {
    val rulearg = atom_dnf0.primr_testfunc(state)
    List((atom_dnf0.primr_name, () => atom_dnf0.primr_appfunc(state, rulearg)))
  })

  /**
   * Direct form of the generic DNF rule: tests and applies in one step.
   */
  def atom_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_dnf0.primr_testfunc(state)
    val rulestate = atom_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  // The seqcalc rules:

  val atom_complex = atom_tau_dnf :: atom_tau_cnf ::
    atom_blocked_cnf :: atom_vlblocked_cnf :: atom_blocked_dnf ::
    atom_vlblocked_dnf :: List()
  /**
   * No rules are registered for this category, and likewise for the other empty lists below.
   */
  val atom_complex_case = List()

  /**
   * The only simplifier, keyed by hashval_blocked; atom_simp_funs must hold the same entries under
   * the same keys.
   */
  val atom_simps = List[Tlrule[Tlseq, Tlseq]](
    r_to_nhr(hashval_blocked, "last blck", atom_last_blck)
  )

  val atom_simp_funs = List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])](
    (hashval_blocked, ((x => atom_last_blck_fun(x))))
  )

  /**
   * Each entry is registered under a hash key and a display name; atom_pre_funs lists the matching
   * functions in the same order with the same keys, and the two lists must be edited together.
   */
  val atom_pres = List[Tlrule[Tlseq, Tlseq]](
    r_to_nhr(hashval_none, "atom dnf", atom_dnf),
    r_to_nhr(hashval_none, "tau dnf", atom_tau_dnf),
    r_to_nhr(hashval_none, "tau cnf", atom_tau_cnf),
    r_to_nhr(hashval_blocked, "blocked dnf", atom_blocked_dnf),
    r_to_nhr(hashval_vl_pblocked, "vlblocked dnf", atom_vlblocked_dnf),
    r_to_nhr(hashval_blocked, "blocked cnf", atom_blocked_cnf),
    r_to_nhr(hashval_vl_pblocked, "vlblocked cnf", atom_vlblocked_cnf)
  )

  /**
   * Uses the wrapped _fun forms, such as atom_tau_dnf_fun, so the results match the r_dnfp- and
   * r_cnfp-wrapped rules in atom_pres.
   */
  val atom_pre_funs = List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])](
    (hashval_none, ((x => atom_dnf_fun(x)))),
    (hashval_none, ((x => atom_tau_dnf_fun(x)))),
    (hashval_none, (x => atom_tau_cnf_fun(x)) ),
    (hashval_blocked, (x => atom_blocked_dnf_fun(x)) ),
    (hashval_vl_pblocked, (x => atom_vlblocked_dnf_fun(x)) ),
    (hashval_blocked, (x => atom_blocked_cnf_fun(x)) ),
    (hashval_vl_pblocked, (x => atom_vlblocked_cnf_fun(x)) )
  )

  val atom_posts = List()
  val atom_post_funs = List()

  val atom_execs = List()

  val atom_cases = List()

  private val parsedvalue4261 = parse_patexpr("""$phi <-> all $vl. \F $tau -> tlprefix($phi, $tau)""")
  val atom_safe0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    // Two checks must both hold: sparam_safe on phimv, and sparam_marker, which relates phimv to
    // the variable list vlmv and the state formula taumv used on the right-hand side.
    primr_pmlem("safe",
      parsedvalue4261,
      sparam_and(sparam_safe(phimv), sparam_marker(phimv, vlmv, taumv)))

  val atom_safe: Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](atom_safe0.primr_hash, atom_safe0.primr_name, state => {
    val rulearg = atom_safe0.primr_testfunc(state)
    List((atom_safe0.primr_name, () => atom_safe0.primr_appfunc(state, rulearg)))
  })

  def atom_safe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = atom_safe0.primr_testfunc(state)
    val rulestate = atom_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Both arguments are ignored; the type parameters only let the method fit the function type of
   * atom_extract_safes.
   */
  def atom_extract_safe[A, B](live_f: A, safe_f: B) = r_set_name("extract safe", atom_safe)

  /**
   * Same as atom_extract_safe, but the rule is wrapped by r_path_empty and carries its own name.
   */
  def atom_extract_safe_ctxt[A, B](live_f: A, safe_f: B) = r_set_name("extract safe ctxt",
    r_path_empty(atom_safe))

  val atom_extract_lives = List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]]()

  val atom_extract_lives_ctxt = List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]]()

  /**
   * The one safety extractor in each list; the live lists above are empty.
   */
  val atom_extract_safes = List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]](atom_extract_safe _)
  val atom_extract_safes_ctxt = List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]](atom_extract_safe_ctxt _)

  // The calculation rules:
  val atom_calc_dnf_funs = List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])](
    (hashval_false, (x => atom_false_dnf_fun(x))),
    (hashval_blocked, (x => atom_blocked_dnf_new_fun(x))),
    (hashval_vl_pblocked, (x => atom_vlblocked_dnf_new_fun(x)))
  )

  /**
   * Uses the unwrapped _new_fun forms, like the DNF calculation list, rather than the
   * r_cnfp-wrapped functions in atom_pre_funs; hashval_false is paired here with
   * atom_true_cnf_fun.
   */
  val atom_calc_cnf_funs = List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])](
    (hashval_false, (x => atom_true_cnf_fun(x))),
    (hashval_blocked, (x => atom_blocked_cnf_new_fun(x))),
    (hashval_vl_pblocked, (x => atom_vlblocked_cnf_new_fun(x)))
  )
}
