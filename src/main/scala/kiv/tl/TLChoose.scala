/*
 * Builds proof rules and congruence strategies for or, or*, choose and choose* programs, with and
 * without ifnone, each from a pattern formula parsed into a private val. Each unfolding rule wraps
 * a pattern lemma. Its test function matches the goal and its apply function rewrites it. The four
 * choose unfoldings also derive let declarations, a delta formula and a disjunction of exceptional
 * cases through param_exc_vl_chs_app. Each congruence lemma comes in several forms: a Strategy
 * that moves the goal down through the lemma, runs an inner rule and lifts every result back, a
 * plain function doing the same for one deterministic step, and path-prefixed forms of both. The
 * *let_cnf and *let_dnf values chain an unfolding rule with let expansion.
 */
package kiv.tl

import scala.collection.mutable.HashMap

import kiv.parser.Parse
import kiv.tl.Param._
import kiv.mvmatch._
import kiv.expr.Blocked
import kiv.expr.Expr
import kiv.expr.FormulaFct.mk_t_f_con
import kiv.expr.FormulaFct.mk_t_f_disjunction
import kiv.expr.FormulaFct.mk_t_f_ex
import kiv.expr.FormulaPattern.Con
import kiv.expr.FormulaPattern.Neg
import kiv.expr.LastExc
import kiv.expr.Laststep
import kiv.expr.Snx
import kiv.expr.Xov
import kiv.prog.Rvardecl
import kiv.prog.Vdecl
import kiv.tl.Genrule.r_make

import kiv.util.primitiveoption2option
import kiv.util.Hashval
import kiv.util.Basicfuns.fail
import kiv.signature.MVentry
import TLFct.Primedeqs
import TLLet._
import PropBasic.{prop_dis_noenv_lem_1,prop_dis_noenv_lem_1_fun}
import kiv.signature.GlobalSig.{psimv,chi0mv,chimv,vdl0mv,vlmv,vl2mv}
import PropSimp.prop_primmlem_pre
import StrategyFct._
import OperatorFct._


/**
 * Scala initialises the vals of this object in declaration order on first access. Each lemma val
 * must therefore stay below the private pattern val it reads, because a forward reference would
 * see an uninitialised value.
 */
object TLChoose{

/* Computes the let declarations for the chosen variables, the delta part of psi,
   and the disjunction of the exceptional (epsilon) cases. */
def param_exc_vl_chs_app(in : ((List[Xov], (List[Xov], Expr)))) : ((List[Vdecl], (Expr, Expr))) = {
  // The input nests as (second variable list, (chosen variables, choice condition)).
  // sparam_exc_vl_chs fills it from the matches of $vl2, $vl and $psi, in that nesting.
  val (vl21, (vl1, psi1)) = in
  // Each chosen variable becomes one Rvardecl, in list order, giving the declarations bound to
  // $vdl0. An empty vl1 gives an empty declaration list.
  val vdl0 = vl1.map((x : Xov) => new Rvardecl(x))
  // deltaEpsilon splits psi1 into delta, which is returned unchanged as $chi, and a list of pairs.
  // Below, the first component of each pair feeds LastExc and the second is quantified over the
  // chosen variables.
  val (delta, opeps) = psi1.deltaEpsilon
  // One disjunct is built per pair. Example: vl1 = [x], vl21 = [y, z] and opeps = [(e1, f1)] give
  // the single disjunct (ex x. f1) and Primedeqs([y, z]) and Neg(Blocked) and Snx(Laststep and
  // LastExc(Some(e1))).
  val eps_list = for (oe <- opeps) yield {
    // Primedeqs is taken over vl21, not over the chosen variables. It is conjoined with an
    // unblocked step whose Snx part pairs Laststep with LastExc carrying oe._1.
    val exc_elem = Con(Primedeqs(vl21), Con(Neg(Blocked), Snx(Con(Laststep, new LastExc(Some(oe._1))))))
    // Only oe._2 sits under the existential over vl1. exc_elem is conjoined outside the
    // quantifier, so the chosen variables are not bound in it.
    mk_t_f_con(mk_t_f_ex(vl1, oe._2), exc_elem)
    }
  (vdl0, (delta, mk_t_f_disjunction(eps_list)))
}

/**
 * Supplies the parameter function shared by all four choose unfolding rules. mksparam_app pairs
 * the input patterns (mvl2, (mvl, mpsi)) with the output patterns (mvdl0, (mchi, mchi0)) around
 * param_exc_vl_chs_app. The PatPair nesting on each side must therefore match the tuple shape that
 * function takes and returns.
 */
def sparam_exc_vl_chs(mvl2 : PatVl, mvl : PatVl, mpsi : PatExpr, mvdl0 : PatVdl, mchi : PatExpr, mchi0 : PatExpr) : Tlstate[HashMap[MVentry, Any]] => (() => Tlstate[HashMap[MVentry, Any]]) = {
  mksparam_app(PatPair.toPatPair((mvl2, new PatPair(mvl, mpsi))),
               PatPair.toPatPair((mvdl0, new PatPair(mchi, mchi0))),
               param_exc_vl_chs_app)
}


/**
 * Congruence for the left operand of or*. An implication between two boxes over the same $vl2 lets
 * alpha1 be replaced by alpha2 while beta stays fixed. The premise carries no temporal operator,
 * unlike the \W premise of the por lemmas.
 */
private val excparsedvalue4496 = Parse.parse_patexpr("""   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $alpha1 or* $beta]
               -> [: $vl2 | $alpha2 or* $beta] )""")
/**
 * As used below, the lemma has two functions. prims_downfun maps a goal to a reduced goal plus a
 * match. prims_upfun rebuilds a goal from the original state, that match and the result of work on
 * the reduced goal.
 */
val excprg_itlpor_lem_10 = prims_lem("or lem 1", excparsedvalue4496) 
/**
 * Wraps any inner rule. It descends once, runs the inner rule on the reduced goal and keeps each
 * option's name. Each option's thunk then lifts the inner result with prims_upfun. Lifting stays
 * lazy, so only an option that a caller forces is rebuilt.
 */
val excprg_itlpor_lem_1 = new Strategy(Hashval.hashval_vl_itlpor, (rule : Tlrule[Tlseq, Tlseq]) => 
        r_make("", 
        (state : Tlstate[Tlseq]) => {
          // The descent runs once per application, before the inner rule. Every option lifts with
          // this same match, and always against the original state, not downstate.
          val (downstate, mt) = excprg_itlpor_lem_10.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  // fail is called rather than returning the empty list, so an inner rule with no options
	  // makes this strategy fail too.
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_itlpor_lem_10.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_itlpor))
/**
 * Function form of excprg_itlpor_lem_1 for an inner step given as a plain state function: one
 * descent, one inner call and one lift, with no option list and no emptiness check.
 */
def excprg_itlpor_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_itlpor_lem_10.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_itlpor_lem_10.prims_upfun(state, mt2, rulestate)
  }
/**
 * Path-prefixed form with prefix List(0). excprg_itlpor_ctxtlem_2 uses List(1). The prefixes
 * differ just as the varying operand moves from the left to the right side of or*.
 */
val excprg_itlpor_ctxtlem_1 = s_path_prefix(List(0), excprg_itlpor_lem_1)
/**
 * Prefixed lemma with the same prefix as excprg_itlpor_ctxtlem_1, for callers that drive the down
 * and up functions themselves.
 */
val excprg_itlpor_ctxtprimlem_1 = prims_path_prefix(List(0), excprg_itlpor_lem_10)
/**
 * The prefixed lemma is built once per call of this method, outside the returned closure, so every
 * state passed to that closure reuses it.
 */
def excprg_itlpor_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(0), excprg_itlpor_lem_10)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Mirror of the pattern above: here beta is the fixed left operand of or* and the right operand
 * varies.
 */
private val excparsedvalue4497 = Parse.parse_patexpr("""   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $beta or* $alpha1]
               -> [: $vl2 | $beta or* $alpha2] )""")
/**
 * Display name "or lem 2" is also used by excprg_por_lem_20, which is built from a different
 * pattern.
 */
val excprg_itlpor_lem_20 = prims_lem("or lem 2", excparsedvalue4497)
/**
 * Same descent, inner-rule and lazy-lift scheme as excprg_itlpor_lem_1, but through the second or*
 * lemma.
 */
val excprg_itlpor_lem_2 = new Strategy(Hashval.hashval_vl_itlpor, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_itlpor_lem_20.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_itlpor_lem_20.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_itlpor))
/**
 * Function form of excprg_itlpor_lem_2: descend, apply ruf, lift against the original state.
 */
def excprg_itlpor_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_itlpor_lem_20.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_itlpor_lem_20.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(1) marks the right operand, against List(0) for lem 1.
 */
val excprg_itlpor_ctxtlem_2 = s_path_prefix(List(1), excprg_itlpor_lem_2)
val excprg_itlpor_ctxtprimlem_2 = prims_path_prefix(List(1), excprg_itlpor_lem_20)
/**
 * The prefixed lemma is built outside the closure, as in excprg_itlpor_ctxtlem_1_fun.
 */
def excprg_itlpor_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(1), excprg_itlpor_lem_20)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Unfolding of or*: the box over the combined program is equivalent to the disjunction of the two
 * boxes. No skip is added, so choosing a branch does not consume a step.
 */
private val excparsedvalue4498 = Parse.parse_patexpr("""    [: $vl2 | $alpha or* $beta] <-> [: $vl2 | $alpha] or [: $vl2 | $beta]""")
/**
 * Built without a parameter function, since every variable on the right of the equivalence is
 * already matched on the left.
 */
val excprg_itlpor0 = primr_mlem[Tlseq, Tlseq]("itlpor", excparsedvalue4498)
/**
 * The test function runs eagerly when the rule is tried. The apply function is deferred into the
 * single thunk, so the rule always yields exactly one option, named after the lemma.
 */
val excprg_itlpor = new Tlrule[Tlseq, Tlseq](excprg_itlpor0.primr_hash, excprg_itlpor0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    // The test result is handed to the apply function unchanged, so both must see the same state.
    val rulearg = excprg_itlpor0.primr_testfunc(state)
    List((excprg_itlpor0.primr_name, () => excprg_itlpor0.primr_appfunc(state, rulearg)))
})
/**
 * Function form: test and apply run back to back on one state, with no option wrapping.
 */
def excprg_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_itlpor0.primr_testfunc(state)
  val rulestate = excprg_itlpor0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Congruence for the left operand of plain or. Unlike the or* version, the premise is under \W.
 */
private val excparsedvalue3496 = Parse.parse_patexpr("""  \W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $alpha1 or $beta]
               -> [: $vl2 | $alpha2 or $beta] )""")
/**
 * Shares the display name "or lem 1" with excprg_itlpor_lem_10. The two differ in pattern and in
 * the hash value their strategies carry.
 */
val excprg_por_lem_10 = prims_lem("or lem 1", excparsedvalue3496)
/**
 * Same scheme as excprg_itlpor_lem_1, keyed by hashval_vl_por in both places.
 */
val excprg_por_lem_1 = new Strategy(Hashval.hashval_vl_por, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_por_lem_10.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_por_lem_10.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_por))
/**
 * Function form of excprg_por_lem_1.
 */
def excprg_por_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_por_lem_10.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_por_lem_10.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(0) for the left operand of or. The right-operand forms use List(1).
 */
val excprg_por_ctxtlem_1 = s_path_prefix(List(0), excprg_por_lem_1)
val excprg_por_ctxtprimlem_1 = prims_path_prefix(List(0), excprg_por_lem_10)
/**
 * The prefixed lemma is built once per method call, outside the closure.
 */
def excprg_por_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(0), excprg_por_lem_10)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Right-operand congruence for or, with the premise again under \W.
 */
private val excparsedvalue3497 = Parse.parse_patexpr(""" \W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $beta or $alpha1]
               -> [: $vl2 | $beta or $alpha2] )""")
val excprg_por_lem_20 = prims_lem("or lem 2", excparsedvalue3497)
/**
 * Descends through the second or lemma, runs the inner rule, and fails if the rule yields no
 * options.
 */
val excprg_por_lem_2 = new Strategy(Hashval.hashval_vl_por, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_por_lem_20.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_por_lem_20.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_por))
/**
 * Function form of excprg_por_lem_2.
 */
def excprg_por_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_por_lem_20.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_por_lem_20.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(1) for the right operand of or.
 */
val excprg_por_ctxtlem_2 = s_path_prefix(List(1), excprg_por_lem_2)
val excprg_por_ctxtprimlem_2 = prims_path_prefix(List(1), excprg_por_lem_20)
/**
 * Built outside the closure, as in the other ctxtlem functions.
 */
def excprg_por_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(1), excprg_por_lem_20)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Unfolding of plain or: each branch is preceded by skip, so taking either branch costs one step.
 * This differs from the or* unfolding.
 */
private val excparsedvalue3498 = Parse.parse_patexpr("""    [: $vl2 | $alpha or $beta] <-> [: $vl2 | skip;$alpha] or [: $vl2 | skip;$beta]""")
/**
 * No parameter function is needed; all right-hand variables are matched on the left.
 */
val excprg_por0 = primr_mlem[Tlseq, Tlseq]("por", excparsedvalue3498)
/**
 * Eager test and deferred apply, yielding exactly one option.
 */
val excprg_por = new Tlrule[Tlseq, Tlseq](excprg_por0.primr_hash, excprg_por0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    val rulearg = excprg_por0.primr_testfunc(state)
    List((excprg_por0.primr_name, () => excprg_por0.primr_appfunc(state, rulearg)))
})
/**
 * Function form of excprg_por: test, then apply immediately.
 */
def excprg_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_por0.primr_testfunc(state)
  val rulestate = excprg_por0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * In the last state, a box over an or program is equivalent to false.
 */
private val excparsedvalue3525 = Parse.parse_patexpr("""last -> ([: $vl2 | $alpha or $beta] <-> false)""")
/**
 * Built with prop_primmlem_pre, unlike the unfolding rules built with primr_mlem. The precondition
 * last is part of the pattern itself.
 */
val excprg_last_por0 = prop_primmlem_pre("last or", excparsedvalue3525)
/**
 * Same single-option shape as the other unfolding rules, with its test run eagerly.
 */
val excprg_last_porx = new Tlrule[Tlseq, Tlseq](excprg_last_por0.primr_hash, excprg_last_por0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    val rulearg = excprg_last_por0.primr_testfunc(state)
    List((excprg_last_por0.primr_name, () => excprg_last_por0.primr_appfunc(state, rulearg)))
})
/**
 * Function form of the last-or rule.
 */
def excprg_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_last_por0.primr_testfunc(state)
  val rulestate = excprg_last_por0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Congruence for the with-condition of choose*. The premise Phi1 -> Phi2 is required under \A \G,
 * as in the ifnone and plain choose variants.
 */
private val excparsedvalue4501 = Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha]
               -> [: $vl2 | choose* $vl with $Phi2 in $alpha] )""")
/**
 * Display name "itlchs lem 1". Both itlchs strategies carry hashval_vl_itlchoose.
 */
val excprg_itlchs_lem_10 = prims_lem("itlchs lem 1", excparsedvalue4501) 
/**
 * Descends through the with-condition lemma, runs the inner rule, fails on no options, and lifts
 * each option lazily.
 */
val excprg_itlchs_lem_1 = new Strategy(Hashval.hashval_vl_itlchoose, (rule : Tlrule[Tlseq, Tlseq]) => 
        r_make("", 
        (state : Tlstate[Tlseq]) => {
          val (downstate, mt) = excprg_itlchs_lem_10.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_itlchs_lem_10.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_itlchoose))
/**
 * Function form of excprg_itlchs_lem_1.
 */
def excprg_itlchs_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_itlchs_lem_10.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_itlchs_lem_10.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(1) goes with the with-condition lemma. The body lemma uses List(2).
 */
val excprg_itlchs_ctxtlem_1 = s_path_prefix(List(1), excprg_itlchs_lem_1)
val excprg_itlchs_ctxtprimlem_1 = prims_path_prefix(List(1), excprg_itlchs_lem_10)
/**
 * The prefixed lemma is built outside the closure and reused for every state.
 */
def excprg_itlchs_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(1), excprg_itlchs_lem_10)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Body congruence for choose*. The premise is under \A alone, without \G, unlike the body lemma
 * for plain choose.
 */
private val excparsedvalue4502 = Parse.parse_patexpr("""   \A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose* $vl with $phi in $alpha1]
               -> [: $vl2 | choose* $vl with $phi in $alpha2] )""")
val excprg_itlchs_lem_20 = prims_lem("itlchs lem 2", excparsedvalue4502)
/**
 * Same scheme through the body lemma.
 */
val excprg_itlchs_lem_2 = new Strategy(Hashval.hashval_vl_itlchoose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_itlchs_lem_20.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_itlchs_lem_20.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_itlchoose))
/**
 * Function form of excprg_itlchs_lem_2.
 */
def excprg_itlchs_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_itlchs_lem_20.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_itlchs_lem_20.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(2) for the body, against List(1) for the with-condition.
 */
val excprg_itlchs_ctxtlem_2 = s_path_prefix(List(2), excprg_itlchs_lem_2)
val excprg_itlchs_ctxtprimlem_2 = prims_path_prefix(List(2), excprg_itlchs_lem_20)
/**
 * The prefixed lemma is built once per call, outside the closure.
 */
def excprg_itlchs_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(2), excprg_itlchs_lem_20)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Unfolding of choose* into three disjuncts. In the first, the let* over $vdl0 binds the chosen
 * variables under $chi and $psi. In the second, no choice satisfies $psi and the program aborts.
 * The third is the exceptional disjunction $chi0. $vdl0, $chi and $chi0 occur only on the right
 * and are supplied by sparam_exc_vl_chs.
 */
private val excparsedvalue4503 = Parse.parse_patexpr("""    [: $vl2 | choose* $vl with $psi in $alpha]
                   <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]]
                       or (all $vl. $chi and not $psi) and [: $vl2 | abort]
                       or $chi0""")
/**
 * The six GlobalSig pattern variables are passed in the order sparam_exc_vl_chs expects: three
 * matched inputs, then three outputs.
 */
val excprg_itlchs0 = primr_pmlem[Tlseq, Tlseq]("choose*", excparsedvalue4503, sparam_exc_vl_chs(vl2mv, vlmv, psimv, vdl0mv, chimv, chi0mv))
/**
 * Eager test, deferred apply, exactly one option named "choose*".
 */
val excprg_itlchs = new Tlrule[Tlseq, Tlseq](excprg_itlchs0.primr_hash, excprg_itlchs0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    val rulearg = excprg_itlchs0.primr_testfunc(state)
    List((excprg_itlchs0.primr_name, () => excprg_itlchs0.primr_appfunc(state, rulearg)))
})
/**
 * Function form of excprg_itlchs.
 */
def excprg_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_itlchs0.primr_testfunc(state)
  val rulestate = excprg_itlchs0.primr_appfunc(state, rulearg)
  rulestate
}
/**
 * Applies the choose* unfolding, then post-processes the result with excprg_itllet_cnf applied
 * through prop_dis_noenv_lem_1.
 */
val excprg_itlchslet_cnf =  r_post2(excprg_itlchs, s_apply(prop_dis_noenv_lem_1, excprg_itllet_cnf))
/**
 * Same as the CNF variant, but the let expansion uses excprg_itllet_dnf.
 */
val excprg_itlchslet_dnf =  r_post2(excprg_itlchs, s_apply(prop_dis_noenv_lem_1, excprg_itllet_dnf))
/**
 * Function-level twin of excprg_itlchslet_cnf built from the _fun counterparts. Both must change
 * together to keep rule and function behaviour equal.
 */
def excprg_itlchslet_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(excprg_itlchs_fun, prop_dis_noenv_lem_1_fun(excprg_itllet_cnf_fun))(x0)
/**
 * Function-level twin of excprg_itlchslet_dnf.
 */
def excprg_itlchslet_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(excprg_itlchs_fun, prop_dis_noenv_lem_1_fun(excprg_itllet_dnf_fun))(x0)

/**
 * With-condition congruence for choose* with ifnone. The premise is under \A \G, and both alpha
 * and beta stay fixed.
 */
private val excparsedvalue4504 = Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha ifnone $beta]
               -> [: $vl2 | choose* $vl with $Phi2 in $alpha ifnone $beta] )""")
val excprg_fullitlchs_lem_10 = prims_lem("fullitlchs lem 1", excparsedvalue4504)
/**
 * Keyed by hashval_vl_fullitlchoose, which is shared by all three fullitlchs strategies.
 */
val excprg_fullitlchs_lem_1 = new Strategy(Hashval.hashval_vl_fullitlchoose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_fullitlchs_lem_10.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_fullitlchs_lem_10.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_fullitlchoose))
/**
 * Function form of excprg_fullitlchs_lem_1.
 */
def excprg_fullitlchs_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_fullitlchs_lem_10.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_fullitlchs_lem_10.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(1) for the with-condition. The body uses List(2) and the ifnone branch List(3).
 */
val excprg_fullitlchs_ctxtlem_1 = s_path_prefix(List(1), excprg_fullitlchs_lem_1)
val excprg_fullitlchs_ctxtprimlem_1 = prims_path_prefix(List(1), excprg_fullitlchs_lem_10)
/**
 * The prefixed lemma is built outside the closure.
 */
def excprg_fullitlchs_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(1), excprg_fullitlchs_lem_10)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Body congruence for choose* with ifnone. Its premise is under \A \G, whereas the body lemma for
 * choose* without ifnone uses \A alone.
 */
private val excparsedvalue4505 = Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose* $vl with $phi in $alpha1 ifnone $beta]
               -> [: $vl2 | choose* $vl with $phi in $alpha2 ifnone $beta] )""")
val excprg_fullitlchs_lem_20 = prims_lem("fullitlchs lem 2", excparsedvalue4505)
/**
 * Descends through the body lemma and lifts each inner option lazily.
 */
val excprg_fullitlchs_lem_2 = new Strategy(Hashval.hashval_vl_fullitlchoose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_fullitlchs_lem_20.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_fullitlchs_lem_20.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_fullitlchoose))
/**
 * Function form of excprg_fullitlchs_lem_2.
 */
def excprg_fullitlchs_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_fullitlchs_lem_20.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_fullitlchs_lem_20.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(2) for the body.
 */
val excprg_fullitlchs_ctxtlem_2 = s_path_prefix(List(2), excprg_fullitlchs_lem_2)
val excprg_fullitlchs_ctxtprimlem_2 = prims_path_prefix(List(2), excprg_fullitlchs_lem_20)
/**
 * The prefixed lemma is built once per method call.
 */
def excprg_fullitlchs_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(2), excprg_fullitlchs_lem_20)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Congruence for the ifnone branch of choose*. The premise is under \A alone, and phi and beta
 * stay fixed.
 */
private val excparsedvalue4506 = Parse.parse_patexpr("""   \A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha1]
               -> [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha2] )""")
val excprg_fullitlchs_lem_30 = prims_lem("fullitlchs lem 3", excparsedvalue4506)
/**
 * Descends through the ifnone lemma and fails if the inner rule yields no options.
 */
val excprg_fullitlchs_lem_3 = new Strategy(Hashval.hashval_vl_fullitlchoose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_fullitlchs_lem_30.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_fullitlchs_lem_30.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_fullitlchoose))
/**
 * Function form of excprg_fullitlchs_lem_3.
 */
def excprg_fullitlchs_lem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_fullitlchs_lem_30.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_fullitlchs_lem_30.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(3) for the ifnone branch.
 */
val excprg_fullitlchs_ctxtlem_3 = s_path_prefix(List(3), excprg_fullitlchs_lem_3)
val excprg_fullitlchs_ctxtprimlem_3 = prims_path_prefix(List(3), excprg_fullitlchs_lem_30)
/**
 * The prefixed lemma is built outside the closure.
 */
def excprg_fullitlchs_ctxtlem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(3), excprg_fullitlchs_lem_30)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Same three-way unfolding as choose*, except that when no choice satisfies $psi the box continues
 * with $beta instead of abort.
 */
private val excparsedvalue4507 = Parse.parse_patexpr("""    [: $vl2 | choose* $vl with $psi in $alpha ifnone $beta]
                       <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]]
                           or (all $vl. $chi and not $psi) and [: $vl2 | $beta]
                           or $chi0""")
/**
 * Reuses the name "choose*" and the same parameter function as excprg_itlchs0. The two differ only
 * in pattern.
 */
val excprg_fullitlchs0 = primr_pmlem[Tlseq, Tlseq]("choose*", excparsedvalue4507, sparam_exc_vl_chs(vl2mv, vlmv, psimv, vdl0mv, chimv, chi0mv))
/**
 * Eager test, deferred apply, one option.
 */
val excprg_fullitlchs = new Tlrule[Tlseq, Tlseq](excprg_fullitlchs0.primr_hash, excprg_fullitlchs0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    val rulearg = excprg_fullitlchs0.primr_testfunc(state)
    List((excprg_fullitlchs0.primr_name, () => excprg_fullitlchs0.primr_appfunc(state, rulearg)))
})
/**
 * Function form of excprg_fullitlchs.
 */
def excprg_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_fullitlchs0.primr_testfunc(state)
  val rulestate = excprg_fullitlchs0.primr_appfunc(state, rulearg)
  rulestate
}
/**
 * Unfolds choose* with ifnone, then runs excprg_itllet_dnf through prop_dis_noenv_lem_1.
 */
val excprg_fullitlchslet_dnf =  r_post2(excprg_fullitlchs, s_apply(prop_dis_noenv_lem_1, excprg_itllet_dnf))
/**
 * CNF counterpart of excprg_fullitlchslet_dnf.
 */
val excprg_fullitlchslet_cnf =  r_post2(excprg_fullitlchs, s_apply(prop_dis_noenv_lem_1, excprg_itllet_cnf))

/**
 * With-condition congruence for plain choose. The premise is under \A \G.
 */
private val excparsedvalue3501 = Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha]
               -> [: $vl2 | choose $vl with $Phi2 in $alpha] )""")
val excprg_chs_lem_10 = prims_lem("chs lem 1", excparsedvalue3501) 
/**
 * Keyed by hashval_vl_choose in both places.
 */
val excprg_chs_lem_1 = new Strategy(Hashval.hashval_vl_choose, (rule : Tlrule[Tlseq, Tlseq]) => 
        r_make("", 
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt)= excprg_chs_lem_10.prims_downfun(state)
	  val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
	    (opt._1, () =>
	      { val rulestate = opt._2(); excprg_chs_lem_10.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_choose))
/**
 * Function form of excprg_chs_lem_1.
 */
def excprg_chs_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_chs_lem_10.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_chs_lem_10.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(1) for the with-condition of choose.
 */
val excprg_chs_ctxtlem_1 = s_path_prefix(List(1), excprg_chs_lem_1)
val excprg_chs_ctxtprimlem_1 = prims_path_prefix(List(1), excprg_chs_lem_10)
/**
 * The prefixed lemma is built outside the returned closure.
 */
def excprg_chs_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(1), excprg_chs_lem_10)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Body congruence for plain choose. The premise is under \A \G, stronger than the \A-only premise
 * of itlchs lem 2.
 */
private val excparsedvalue3502 = Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose $vl with $phi in $alpha1]
               -> [: $vl2 | choose $vl with $phi in $alpha2] )""")
val excprg_chs_lem_20 = prims_lem("chs lem 2", excparsedvalue3502)
/**
 * Descends through the body lemma, runs the inner rule, and lifts each option against the original
 * state.
 */
val excprg_chs_lem_2 = new Strategy(Hashval.hashval_vl_choose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_chs_lem_20.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_chs_lem_20.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_choose))
/**
 * Function form of excprg_chs_lem_2.
 */
def excprg_chs_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_chs_lem_20.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_chs_lem_20.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(2) for the body.
 */
val excprg_chs_ctxtlem_2 = s_path_prefix(List(2), excprg_chs_lem_2)
val excprg_chs_ctxtprimlem_2 = prims_path_prefix(List(2), excprg_chs_lem_20)
/**
 * The prefixed lemma is built once per call.
 */
def excprg_chs_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(2), excprg_chs_lem_20)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Unfolding of plain choose. Unlike choose*, both the chosen body and abort are preceded by skip,
 * so the choice itself consumes a step.
 */
private val excparsedvalue3503 = Parse.parse_patexpr("""    [: $vl2 | choose $vl with $psi in $alpha]
                   <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]]
                       or (all $vl. $chi and not $psi) and [: $vl2 | skip;abort]
                       or $chi0""")
/**
 * Shares the name "choose" with excprg_fullchs0 and uses the same parameter function as the
 * choose* rules.
 */
val excprg_chs0 = primr_pmlem[Tlseq, Tlseq]("choose", excparsedvalue3503, sparam_exc_vl_chs(vl2mv, vlmv, psimv, vdl0mv, chimv, chi0mv))
/**
 * Eager test, deferred apply, one option.
 */
val excprg_chs = new Tlrule[Tlseq, Tlseq](excprg_chs0.primr_hash, excprg_chs0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    val rulearg = excprg_chs0.primr_testfunc(state)
    List((excprg_chs0.primr_name, () => excprg_chs0.primr_appfunc(state, rulearg)))
})
/**
 * Function form of excprg_chs.
 */
def excprg_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_chs0.primr_testfunc(state)
  val rulestate = excprg_chs0.primr_appfunc(state, rulearg)
  rulestate
}
/**
 * Unlike the choose* chains, r_seq2 runs excprg_let_to_itllet before excprg_itllet_cnf inside the
 * prop_dis_noenv_lem_1 application.
 */
val excprg_chslet_cnf =  r_post2(excprg_chs, s_apply(prop_dis_noenv_lem_1, r_seq2(excprg_let_to_itllet, excprg_itllet_cnf)))
/**
 * DNF counterpart, with the same excprg_let_to_itllet step first.
 */
val excprg_chslet_dnf =  r_post2(excprg_chs, s_apply(prop_dis_noenv_lem_1, r_seq2(excprg_let_to_itllet, excprg_itllet_dnf)))
/**
 * Function twin of excprg_chslet_cnf, with rfun_seq2 mirroring r_seq2. Change both together.
 */
def excprg_chslet_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(excprg_chs_fun, prop_dis_noenv_lem_1_fun(rfun_seq2(excprg_let_to_itllet_fun, excprg_itllet_cnf_fun)))(x0)
/**
 * Function twin of excprg_chslet_dnf.
 */
def excprg_chslet_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(excprg_chs_fun, prop_dis_noenv_lem_1_fun(rfun_seq2(excprg_let_to_itllet_fun, excprg_itllet_dnf_fun)))(x0)

/**
 * With-condition congruence for plain choose with ifnone, under \A \G.
 */
private val excparsedvalue3504 = Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha ifnone $beta]
               -> [: $vl2 | choose $vl with $Phi2 in $alpha ifnone $beta] )""")
val excprg_fullchs_lem_10 = prims_lem("fullchs lem 1", excparsedvalue3504)
/**
 * Keyed by hashval_vl_fullchoose, shared by all three fullchs strategies.
 */
val excprg_fullchs_lem_1 = new Strategy(Hashval.hashval_vl_fullchoose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_fullchs_lem_10.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_fullchs_lem_10.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_fullchoose))
/**
 * Function form of excprg_fullchs_lem_1.
 */
def excprg_fullchs_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_fullchs_lem_10.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_fullchs_lem_10.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(1) for the with-condition.
 */
val excprg_fullchs_ctxtlem_1 = s_path_prefix(List(1), excprg_fullchs_lem_1)
val excprg_fullchs_ctxtprimlem_1 = prims_path_prefix(List(1), excprg_fullchs_lem_10)
/**
 * The prefixed lemma is built outside the closure.
 */
def excprg_fullchs_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(1), excprg_fullchs_lem_10)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Body congruence for choose with ifnone, under \A \G.
 */
private val excparsedvalue3505 = Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose $vl with $phi in $alpha1 ifnone $beta]
               -> [: $vl2 | choose $vl with $phi in $alpha2 ifnone $beta] )""")
val excprg_fullchs_lem_20 = prims_lem("fullchs lem 2", excparsedvalue3505)
/**
 * Descends through the body lemma, runs the inner rule, and fails on no options.
 */
val excprg_fullchs_lem_2 = new Strategy(Hashval.hashval_vl_fullchoose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_fullchs_lem_20.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = rule.r_func(downstate2)
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_fullchs_lem_20.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_fullchoose))
/**
 * Function form of excprg_fullchs_lem_2.
 */
def excprg_fullchs_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_fullchs_lem_20.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_fullchs_lem_20.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(2) for the body.
 */
val excprg_fullchs_ctxtlem_2 = s_path_prefix(List(2), excprg_fullchs_lem_2)
val excprg_fullchs_ctxtprimlem_2 = prims_path_prefix(List(2), excprg_fullchs_lem_20)
/**
 * The prefixed lemma is built once per call.
 */
def excprg_fullchs_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(2), excprg_fullchs_lem_20)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Congruence for the ifnone branch of plain choose. The premise is under \A \G, whereas the
 * choose* counterpart uses \A alone.
 */
private val excparsedvalue3506 = Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose $vl with $phi in $beta ifnone $alpha1]
               -> [: $vl2 | choose $vl with $phi in $beta ifnone $alpha2] )""")
val excprg_fullchs_lem_30 = prims_lem("fullchs lem 3", excparsedvalue3506)
/**
 * Same scheme through the ifnone lemma.
 */
val excprg_fullchs_lem_3 = new Strategy(Hashval.hashval_vl_fullchoose, (rule : Tlrule[Tlseq, Tlseq]) =>
        r_make("",
        (state : Tlstate[Tlseq]) => {
	  val (downstate, mt) = excprg_fullchs_lem_30.prims_downfun(state)
          val (downstate2, mt2) = (downstate, mt)
	  val opts = (rule.r_func(downstate2))
	  if(opts.isEmpty) fail
	  else opts.map((opt) =>
    	    (opt._1, () =>
    	      { val rulestate = opt._2(); excprg_fullchs_lem_30.prims_upfun(state, mt2, rulestate) }))},
	Hashval.hashval_vl_fullchoose))
/**
 * Function form of excprg_fullchs_lem_3.
 */
def excprg_fullchs_lem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_fullchs_lem_30.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    excprg_fullchs_lem_30.prims_upfun(state, mt2, rulestate)
  }
/**
 * Prefix List(3) for the ifnone branch.
 */
val excprg_fullchs_ctxtlem_3 = s_path_prefix(List(3), excprg_fullchs_lem_3)
val excprg_fullchs_ctxtprimlem_3 = prims_path_prefix(List(3), excprg_fullchs_lem_30)
/**
 * The prefixed lemma is built outside the closure.
 */
def excprg_fullchs_ctxtlem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
  val pstrat = prims_path_prefix(List(3), excprg_fullchs_lem_30)
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val (downstate2, mt2) = (downstate, mt)
    val rulestate = ruf(downstate2)
    pstrat.prims_upfun(state, mt2, rulestate)
  }
}

/**
 * Unfolding of choose with ifnone. Each branch, the chosen body or beta, is preceded by skip, and
 * the exceptional disjunction $chi0 comes from the same parameter function.
 */
private val excparsedvalue3507 = Parse.parse_patexpr("""    [: $vl2 | choose $vl with $psi in $alpha ifnone $beta]
                       <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]]
                           or (all $vl. $chi and not $psi) and [: $vl2 | skip;$beta]
                           or $chi0""")
/**
 * Same name "choose" and parameter function as excprg_chs0.
 */
val excprg_fullchs0 = primr_pmlem[Tlseq, Tlseq]("choose", excparsedvalue3507, sparam_exc_vl_chs(vl2mv, vlmv, psimv, vdl0mv, chimv, chi0mv))
/**
 * Eager test, deferred apply, one option.
 */
val excprg_fullchs = new Tlrule[Tlseq, Tlseq](excprg_fullchs0.primr_hash, excprg_fullchs0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    val rulearg = excprg_fullchs0.primr_testfunc(state)
    List((excprg_fullchs0.primr_name, () => excprg_fullchs0.primr_appfunc(state, rulearg)))
})
/**
 * Function form of excprg_fullchs.
 */
def excprg_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_fullchs0.primr_testfunc(state)
  val rulestate = excprg_fullchs0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * In the last state, a box over choose with ifnone is equivalent to false.
 */
private val excparsedvalue2525 = Parse.parse_patexpr("""last -> ([: $vl2 | choose $vl with $phi in $alpha ifnone $beta] <-> false)""")
/**
 * Built with prop_primmlem_pre, so the precondition last is part of the pattern, as in the last-or
 * rule.
 */
val excprg_last_fullchs0 = prop_primmlem_pre("last choose", excparsedvalue2525)
/**
 * Single-option rule whose test runs when the rule is tried.
 */
val excprg_last_fullchs = new Tlrule[Tlseq, Tlseq](excprg_last_fullchs0.primr_hash, excprg_last_fullchs0.primr_name,
                  (state : Tlstate[Tlseq]) => {
    val rulearg = excprg_last_fullchs0.primr_testfunc(state)
    List((excprg_last_fullchs0.primr_name, () => excprg_last_fullchs0.primr_appfunc(state, rulearg)))
})
/**
 * Function form of the last-choose rule.
 */
def excprg_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excprg_last_fullchs0.primr_testfunc(state)
  val rulestate = excprg_last_fullchs0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Unfolds choose with ifnone, then converts with excprg_let_to_itllet before the CNF let
 * expansion, as excprg_chslet_cnf does.
 */
val excprg_fullchslet_cnf =  r_post2(excprg_fullchs, s_apply(prop_dis_noenv_lem_1, r_seq2(excprg_let_to_itllet, excprg_itllet_cnf)))
/**
 * DNF counterpart of excprg_fullchslet_cnf.
 */
val excprg_fullchslet_dnf =  r_post2(excprg_fullchs, s_apply(prop_dis_noenv_lem_1, r_seq2(excprg_let_to_itllet, excprg_itllet_dnf)))

}
