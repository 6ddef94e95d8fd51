/*
 * Quantifier simplification rules for first-order formulas, packaged as temporal-logic rules. Each
 * rule starts from an equivalence pattern that is parsed once. OperatorFct turns it into a
 * Primtlrule whose test function matches the goal and, for pmlem rules, checks or computes
 * metavariables. Each Primtlrule is exposed twice: as a Tlrule that offers one deferred
 * application, and as a plain function that tests and applies at once. The lists at the end
 * register five of these rules under the hash of all or ex, and "ex inst" uses a custom test that
 * solves equations for bound variables.
 */
package kiv.tl

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.mvmatch.PatPair
import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.Hashval
import kiv.tl.Param.sparam_varlist_unite
import kiv.tl.Param.sparam_varlist_norm
import kiv.util.{Basicfuns => BF}
import kiv.util.{Primitive => PR}
import kiv.tl.Param.sparam_xl
import kiv.tl.Param.sparam_yl

object FolSimp {

  /** (all vl true) <-> true **/

  private val parsedvalue5532 = Parse.parse_patexpr("(all $vl. true) <-> true")
  /**
   * Built with primr_mlem and no parameter function, so matching the pattern alone decides whether
   * the rule applies.
   */
  val fol_all_true0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
    = OperatorFct.primr_mlem("all true",parsedvalue5532)

  /**
   * The test function runs as soon as the rule is queried. The rewrite is wrapped in a thunk, so
   * the state changes only when the caller invokes the single offered alternative.
   */
  val fol_all_true = new Tlrule(fol_all_true0.primr_hash, fol_all_true0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_all_true0.primr_testfunc(state)
      List((fol_all_true0.primr_name,() => fol_all_true0.primr_appfunc(state,rulearg)))}})

  /**
   * Runs the test and the application back to back and returns the rewritten state. Used by the
   * entries in fol_simp_funs.
   */
  def fol_all_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_all_true0.primr_testfunc(state)
    val rulestate = fol_all_true0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (all [] . phi) <-> phi **/

  private val parsedvalue5533 = Parse.parse_patexpr("(all $vl. $phi) <-> $phi")
  /**
   * The test on the $vl metavariable accepts only an empty variable list, so "all [] . p" rewrites
   * to p and any non-empty list is rejected.
   */
  val fol_all_nil0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
    = OperatorFct.primr_pmlem("all nil",parsedvalue5533,Param.mksparam_tst(GlobalSig.vlmv,{x:List[Xov] => x.isEmpty}))

  val fol_all_nil = new Tlrule(fol_all_nil0.primr_hash, fol_all_nil0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_all_nil0.primr_testfunc(state)
      List((fol_all_nil0.primr_name,() => fol_all_nil0.primr_appfunc(state,rulearg)))}})

  def fol_all_nil_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_all_nil0.primr_testfunc(state)
    val rulestate = fol_all_nil0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (all vl . phi) <-> all vl0 . phi **/

  private val parsedvalue5534 = Parse.parse_patexpr("(all $vl. $phi) <-> all $vl0. $phi")
  /**
   * vl0 is not taken from the goal. sparam_varlist_norm computes it from the matched vl and phi.
   */
  val fol_all_norm0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
    = OperatorFct.primr_pmlem("all norm",parsedvalue5534,sparam_varlist_norm(GlobalSig.vlmv,GlobalSig.phimv,GlobalSig.vl0mv))

  val fol_all_norm = new Tlrule(fol_all_norm0.primr_hash, fol_all_norm0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_all_norm0.primr_testfunc(state)
      List((fol_all_norm0.primr_name,() => fol_all_norm0.primr_appfunc(state,rulearg)))}})

  def fol_all_norm_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_all_norm0.primr_testfunc(state)
    val rulestate = fol_all_norm0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (all vl1 . all vl2 . phi) <-> all vl0 . phi **/

  private val parsedvalue5535 = Parse.parse_patexpr("(all $vl1. all $vl2. $phi) <-> all $vl0. $phi")
  /**
   * Merges two directly nested universal quantifiers into one. sparam_varlist_unite builds vl0
   * from vl1 and vl2.
   */
  val fol_all_all0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
    = OperatorFct.primr_pmlem("all all",parsedvalue5535,sparam_varlist_unite(GlobalSig.vl1mv,GlobalSig.vl2mv,GlobalSig.vl0mv))

  val fol_all_all = new Tlrule(fol_all_all0.primr_hash, fol_all_all0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_all_all0.primr_testfunc(state)
      List((fol_all_all0.primr_name,() => fol_all_all0.primr_appfunc(state,rulearg)))}})

  def fol_all_all_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_all_all0.primr_testfunc(state)
    val rulestate = fol_all_all0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (all vl1 . all vl2 . phi) <-> all vl2 . all vl1 . phi **/

  private val parsedvalue5536 = Parse.parse_patexpr("(all $vl1. all $vl2. $phi) <-> (all $vl2. all $vl1. $phi)")
  /**
   * sparam_and requires both the sparam_yl check on vl1 and the sparam_xl check on vl2 before the
   * quantifiers are swapped.
   */
  val fol_all_switch0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
    = OperatorFct.primr_pmlem("all switch",parsedvalue5536,Param.sparam_and(sparam_yl(GlobalSig.vl1mv),sparam_xl(GlobalSig.vl2mv)))

  val fol_all_switch = new Tlrule(fol_all_switch0.primr_hash, fol_all_switch0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_all_switch0.primr_testfunc(state)
      List((fol_all_switch0.primr_name,() => fol_all_switch0.primr_appfunc(state,rulearg)))}})

  def fol_all_switch_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_all_switch0.primr_testfunc(state)
    val rulestate = fol_all_switch0.primr_appfunc(state,rulearg)
    rulestate
  }

 /** (ex vl . false) <-> false **/

  private val parsedvalue5537 = Parse.parse_patexpr("(ex $vl. false) <-> false")
  /**
   * Existential counterpart of "all true". It has no parameter test, so it applies whenever the
   * pattern matches.
   */
  val fol_ex_false0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
  = OperatorFct.primr_mlem("ex false",parsedvalue5537)

  val fol_ex_false = new Tlrule(fol_ex_false0.primr_hash, fol_ex_false0.primr_name,
  {(state:Tlstate[Tlseq]) => {
    val rulearg = fol_ex_false0.primr_testfunc(state)
    List((fol_ex_false0.primr_name,() => fol_ex_false0.primr_appfunc(state,rulearg)))}})

  def fol_ex_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
      val rulearg = fol_ex_false0.primr_testfunc(state)
      val rulestate = fol_ex_false0.primr_appfunc(state,rulearg)
      rulestate
  }

  /** (ex [] . phi) <-> phi **/

  private val parsedvalue5538 = Parse.parse_patexpr("(ex $vl. $phi) <-> $phi")
  /**
   * Same empty-list test as "all nil", but for ex.
   */
  val fol_ex_nil0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
    = OperatorFct.primr_pmlem("ex nil",parsedvalue5538,Param.mksparam_tst(GlobalSig.vlmv,{x:List[Xov] => x.isEmpty}))

  val fol_ex_nil = new Tlrule(fol_ex_nil0.primr_hash, fol_ex_nil0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_ex_nil0.primr_testfunc(state)
      List((fol_ex_nil0.primr_name,() => fol_ex_nil0.primr_appfunc(state,rulearg)))}})

  def fol_ex_nil_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_ex_nil0.primr_testfunc(state)
    val rulestate = fol_ex_nil0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (ex vl . phi) <-> ex vl0 .phi **/

  private val parsedvalue5539 = Parse.parse_patexpr("(ex $vl. $phi) <-> ex $vl0. $phi")
  /**
   * Existential counterpart of "all norm": vl0 is computed from vl and phi by the same parameter
   * function.
   */
  val fol_ex_norm0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
  = OperatorFct.primr_pmlem("ex norm",parsedvalue5539,sparam_varlist_norm(GlobalSig.vlmv,GlobalSig.phimv,GlobalSig.vl0mv))

  val fol_ex_norm = new Tlrule(fol_ex_norm0.primr_hash, fol_ex_norm0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_ex_norm0.primr_testfunc(state)
      List((fol_ex_norm0.primr_name,() => fol_ex_norm0.primr_appfunc(state,rulearg)))}})

  def fol_ex_norm_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_ex_norm0.primr_testfunc(state)
    val rulestate = fol_ex_norm0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (ex vl1. ex vl2 . phi) <-> ex vl0 . phi **/

  private val parsedvalue5540 = Parse.parse_patexpr("(ex $vl1. ex $vl2. $phi) <-> ex $vl0. $phi")
  /**
   * Merges nested existentials. vl0 comes from uniting vl1 and vl2.
   */
  val fol_ex_ex0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
  = OperatorFct.primr_pmlem("ex ex",parsedvalue5540,sparam_varlist_unite(GlobalSig.vl1mv,GlobalSig.vl2mv,GlobalSig.vl0mv))

  val fol_ex_ex = new Tlrule(fol_ex_ex0.primr_hash, fol_ex_ex0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_ex_ex0.primr_testfunc(state)
      List((fol_ex_ex0.primr_name,() => fol_ex_ex0.primr_appfunc(state,rulearg)))}})

  def fol_ex_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_ex_ex0.primr_testfunc(state)
    val rulestate = fol_ex_ex0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (ex vl1. ex vl2 . phi) <-> ex vl2 . ex vl1 . phi **/

  private val parsedvalue5541 = Parse.parse_patexpr("(ex $vl1. ex $vl2. $phi) <-> (ex $vl2. ex $vl1. $phi)")
  /**
   * Swaps nested existentials under the same yl/xl conditions as "all switch".
   */
  val fol_ex_switch0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT]
  = OperatorFct.primr_pmlem("ex switch",parsedvalue5541,Param.sparam_and(sparam_yl(GlobalSig.vl1mv),sparam_xl(GlobalSig.vl2mv)))

  val fol_ex_switch = new Tlrule(fol_ex_switch0.primr_hash, fol_ex_switch0.primr_name,
    {(state:Tlstate[Tlseq]) => {
      val rulearg = fol_ex_switch0.primr_testfunc(state)
      List((fol_ex_switch0.primr_name,() => fol_ex_switch0.primr_appfunc(state,rulearg)))}})


  def fol_ex_switch_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_ex_switch0.primr_testfunc(state)
    val rulestate = fol_ex_switch0.primr_appfunc(state,rulearg)
    rulestate
  }

  /** (ex vl . phi) <-> all vl1 . ex vl2 . tau -> phi0,
      where tau are the equations x = t of phi with a rigid x of vl **/

  def fol_ex_inst_split(phis: List[Expr], xs: List[Xov]): (List[Expr], List[Expr]) = phis match {
    // An empty conjunction yields no equations and no remaining conjuncts.
    case Nil => (Nil, Nil)
    // The tail is split first, so eqs holds equations already chosen from later conjuncts, and phi
    // is judged against them. The variable is always kept on the left: rotatedEq flips "t = x" to
    // "x = t". This makes eqs.map(_.term1) the list of solved variables.
    case phi :: rest => fol_ex_inst_split(rest, xs) match {
      case (eqs, others) =>
        // Conjuncts that are neither equations nor equivalences stay in others. An equation is
        // taken only if its variable is in xs, the other side does not contain that variable, and
        // none of its variables is already solved. Example: xs=[x] with conjuncts [x = a, x = b].
        // "x = b" is taken first; then "x = a" shares x with the solved list and goes to others.
        if (!phi.eqp && !phi.equivp) (eqs, phi :: others)
        else if (xs.contains(phi.term1) && !phi.term2.vars.contains(phi.term1) && PR.disjoint_eq(phi.vars, BF.el2xl(eqs.map(_.term1)))) (phi :: eqs, others)
        else if (xs.contains(phi.term2) && !phi.term1.vars.contains(phi.term2) && PR.disjoint_eq(phi.vars, BF.el2xl(eqs.map(_.term1)))) (phi.rotatedEq :: eqs, others)
        else (eqs, phi :: others)
    }
  }
  /**
   * Splits the bound variables into those solved by eqs (xs1) and the rest (xs2), and conjoins
   * each group of formulas. Example: xs=[x,y], eqs=[x = f(z)], phis=[p(x,y)] gives (([x], x =
   * f(z)), ([y], p(x,y))). The rule then yields "all x. ex y. x = f(z) -> p(x,y)".
   */
  def fol_ex_inst_app(xs: List[Xov], eqs: List[Expr], phis: List[Expr]): ((List[Xov], Expr), (List[Xov], Expr)) = {
    val xs1 = el2xl(eqs.map(_.term1))
    val xs2 = PR.detdifference_eq(xs, xs1)
    val tau = FormulaFct.mk_conjunction(eqs)
    val phi0 = FormulaFct.mk_conjunction(phis)
    ((xs1, tau), (xs2, phi0))
  }
  /**
   * Receives the matched vl and phi. Only variables whose flexiblep is false are offered as
   * candidates for solving.
   */
  def fol_ex_inst_tst(in: (List[Xov], Expr)): () => ((List[Xov], Expr), (List[Xov], Expr)) = {
    val (xs, phi) = in
    // The body is broken into its top-level conjuncts before the search for equations.
    val (eqs, phis) = fol_ex_inst_split(phi.split_conjunction, xs.filterNot(_.flexiblep))
    // With no usable equation the rule calls fail. Otherwise the result is computed lazily by the
    // returned thunk.
    if (eqs.isEmpty) fail
    else () => fol_ex_inst_app(xs, eqs, phis)
  }

  private val parsedvalue5542 = Parse.parse_patexpr("(ex $vl. $phi) <-> (all $vl1. ex $vl2. $tau -> $phi0)")
  /**
   * mksparam binds the test's input to the matched ($vl, $phi). It fills ($vl1, $tau) and ($vl2,
   * $phi0) from the two pairs that fol_ex_inst_app returns, in that order.
   */
  val fol_ex_inst0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    Genrule.primr_cnfp(OperatorFct.primr_pmlem("ex inst", parsedvalue5542,
      Param.mksparam(PatPair.toPatPair((GlobalSig.vlmv,GlobalSig.phimv)),
        PatPair.toPatPair((new PatPair(GlobalSig.vl1mv,GlobalSig.taumv),new PatPair(GlobalSig.vl2mv,GlobalSig.phi0mv))),
        fol_ex_inst_tst)))

  /**
   * Same deferred-application wrapper as the other rules, over the Genrule.primr_cnfp version of
   * "ex inst".
   */
  val fol_ex_inst = new Tlrule(fol_ex_inst0.primr_hash, fol_ex_inst0.primr_name,
    { state:Tlstate[Tlseq] => {
      val rulearg = fol_ex_inst0.primr_testfunc(state)
      List((fol_ex_inst0.primr_name,() => fol_ex_inst0.primr_appfunc(state,rulearg)))}})

  /**
   * Direct form of "ex inst". It applies only when fol_ex_inst_tst found at least one equation.
   */
  def fol_ex_inst_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = fol_ex_inst0.primr_testfunc(state)
    val rulestate = fol_ex_inst0.primr_appfunc(state,rulearg)
    rulestate
  }

  /**
   * Registers five rules through Genrule.r_to_nhr, each keyed by the hash of the quantifier it
   * rewrites: all nil and all norm under all, and ex nil, ex norm and ex inst under ex.
   */
  val fol_simps = List(
    Genrule.r_to_nhr(Hashval.hashval_all(), "all nil", fol_all_nil),
    Genrule.r_to_nhr(Hashval.hashval_all(), "all norm", fol_all_norm),
    Genrule.r_to_nhr(Hashval.hashval_ex(), "ex nil", fol_ex_nil),
    Genrule.r_to_nhr(Hashval.hashval_ex(), "ex norm", fol_ex_norm),
    Genrule.r_to_nhr(Hashval.hashval_ex(), "ex inst", fol_ex_inst)
  )

  /**
   * Pairs the same five rules with their direct functions, in the same order and under the same
   * hash keys as fol_simps.
   */
  val fol_simp_funs = List(
    (Hashval.hashval_all(),{state:Tlstate[Tlseq] => fol_all_nil_fun(state)}),
    (Hashval.hashval_all(),{state:Tlstate[Tlseq] => fol_all_norm_fun(state)}),
    (Hashval.hashval_ex(),{state:Tlstate[Tlseq] => fol_ex_nil_fun(state) }),
    (Hashval.hashval_ex(),{state:Tlstate[Tlseq] => fol_ex_norm_fun(state) }),
    (Hashval.hashval_ex(),{state:Tlstate[Tlseq] => fol_ex_inst_fun(state) })
  )

}
