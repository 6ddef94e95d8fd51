/*
 * Builds propositional simplification rules for temporal-logic goals of type Tlseq, mostly in two
 * forms: a Tlrule that offers named, deferred alternatives, and a plain state-to-state function
 * that applies at once. The combinators simp_node, simp_post and simp_desc compose rules so that
 * subformulas are simplified first, then a connective-specific rule set (simpn_not, simpn_con,
 * simpn_dis, simpn_imp) rewrites the top, re-simplifying what it produces. Recursion between these
 * rules goes through thunks, so vals of the object can refer to vals defined later. Lemma rules
 * built from parsed pattern equivalences add normal forms for disjunction, equivalence and
 * negation. A second group rewrites a goal under its environment formula with the external
 * simplifier and with constant equations taken from that environment.
 */
package kiv.tl

import kiv.expr.Expr
import kiv.expr.FormulaFct.mk_conjunction
import kiv.kivstate.Systeminfo
import kiv.mvmatch.{PatExpr, PatPair, PatTlseq}
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.rewrite.Simpllist
import kiv.signature.GlobalSig.{bigphimv, bigpsimv, bigphi0mv, bigphi1mv, bigpsi1mv}
import kiv.simplifier.Csimprule
import kiv.tl.Param.{LTLMT, Paramfun, mksparam}
import kiv.util.Basicfuns.{fail, orl, print_info_anyfail}
import kiv.util.Hashval
import kiv.util.Hashval._
import kiv.util.Primitive.{FlatMap, detdifference, detintersection, detunion, disjoint, fsts}
import Ax.{prop_ax, prop_ax_fun}
import Genrule._
import OperatorFct._
import PropBasic._
import StrategyFct._

object PropSimp {

  // simp_node: first simplify the subformulas with simp_f, then apply node_rule at the top

  def simp_node[A, B](descend_strat: Strategy[A,B],
                      simp_f: () => Tlrule[A,A], node_rule: Tlrule[B,B]) : Tlrule[B,B] =
    // The subformula step is built by s_apply_lazy, so simp_f is only forced when the rule runs;
    // this lets a caller pass a thunk that names the very rule being built, as prop_simplify_fun
    // does with itself.
    r_try2(s_apply_lazy(descend_strat,simp_f), node_rule)

  /**
   * Same composition as simp_node over plain state functions: sfun_apply_lazy combines
   * descend_stratfun with the thunk simp_fun, and rfun_try2 pairs that step with node_rulef.
   */
  def simp_node_fun[A, B](descend_stratfun: A => (B => B),
                          simp_fun: () => A,
                          node_rulef: B => B)
   : (B => B) =
    rfun_try2(sfun_apply_lazy(descend_stratfun,simp_fun), node_rulef)

  /**
   * Applies rule, then the rule simp_f yields; the thunk lets the simpn_* vals name each other
   * before all of them are initialised.
   */
  def simp_post[A, B](rule: Tlrule[A,B], simp_f: () => Tlrule[B,B]) : Tlrule[A,B] =
    r_post_lazy(rule,simp_f)

  /**
   * Function counterpart of simp_post; simp_fun returns the post-simplifier only when called, so
   * the simpn_*_fun defs can reference each other mutually.
   */
  def simp_post_fun[A, B] (ruf: A => B,
                           simp_fun: () => B => B)
   : A => B =
    rfun_post_lazy(ruf,simp_fun)

  /**
   * Applies rule, then runs simp_f through post_strat, which decides where in the result simp_f is
   * applied, e.g. prop_con_lem_1 after a connot rewrite in simpn_con.
   */
  def simp_desc[A, B, C](rule: Tlrule[A,B], post_strat: Strategy[C,B],
                         simp_f: () => Tlrule[C,C]) : Tlrule[A,B] =
    r_post2(rule, s_apply_lazy(post_strat,simp_f))

  /**
   * Function counterpart of simp_desc, with post_stratf applied lazily to the simplifier returned
   * by simp_fun.
   */
  def simp_desc_fun[A, B, C] (ruf: A => B,
                              post_stratf: C => (B => B),
                              simp_fun: () => C) : A => B =
    rfun_post2(ruf,sfun_apply_lazy(post_stratf, simp_fun))

  /**
   * Same as simp_desc, except that post_strat is first wrapped by s_try_post.
   */
  def simp_descp[A, B](rule: Tlrule[A,B], post_strat: Strategy[B,B], simp_f: () => Tlrule[B,B]) : Tlrule[A,B] =
    simp_desc(rule, s_try_post(post_strat), simp_f)

  def simp_descp_fun[A, B](ruf: A => B,
                           post_stratf: (B => B) => (B => B),
                           simp_fun: () => B => B)
   : (A => B) =
    simp_desc_fun(ruf, sfun_try_post(post_stratf), simp_fun)

  /**
   * Fires only on goals whose formula satisfies negp. The connot case hands its result to
   * simpn_imp through a lambda, which is why it can name simpn_imp even though that val is
   * initialised after this one.
   */
  val simpn_not : Tlrule[Tlseq,Tlseq] =
  r_or_testexpr(fma => fma.negp,
                   List(prop_not_true,
                        prop_not_false,
                        prop_not_not,
                        simp_post(prop_not_connot, () => simpn_imp)))

  /**
   * The connot rewrites get two simplification passes: simp_desc re-simplifies the parts selected
   * by prop_con_lem_1 with simpn_con, and simp_post then runs simpn_con on the whole result once
   * more.
   */
  val simpn_con : Tlrule[Tlseq,Tlseq] =
  r_or_testexpr(fma => fma.conp,
                   List(prop_con_true,
                        prop_con_false,
                        simp_post(prop_con_not_1, () => simpn_con),
                        simp_post(simp_desc(prop_con_connot_2, prop_con_lem_1, () => simpn_con), () => simpn_con),
                        simp_post(simp_desc(prop_con_connot_1, prop_con_lem_1, () => simpn_con), () => simpn_con)))

  /**
   * Every rewrite past the two constant cases hands its result to simpn_imp, not simpn_dis; the
   * imp-disjunct rewrites first re-simplify the parts chosen by prop_imp_lem_2 with simpn_dis.
   */
  val simpn_dis : Tlrule[Tlseq,Tlseq] =
  r_or_testexpr(fma => fma.disp,
                   List(prop_dis_true,
                        prop_dis_false,
                        simp_post(prop_dis_not_1, () => simpn_imp),
                        simp_post(prop_dis_not_2, () => simpn_imp),
                        simp_post(simp_desc(prop_dis_imp_1, prop_imp_lem_2, () => simpn_dis), () => simpn_imp),
                        simp_post(simp_desc(prop_dis_imp_2, prop_imp_lem_2, () => simpn_dis), () => simpn_imp)))

  /**
   * The follow-up differs per rewrite: prop_imp_not_1 output goes to simpn_dis, prop_imp_not_2 to
   * simpn_not after simpn_con on the parts picked by prop_not_lem, and the connot and imp-imp
   * cases back to simpn_imp. The four simpn_* vals form a cycle, so each follow-up is reached only
   * through a thunk.
   */
  val simpn_imp : Tlrule[Tlseq,Tlseq] =
    r_or_testexpr(fma => fma.impp,
                     List(prop_imp_true,
                          prop_imp_false,
                          simp_post(prop_imp_not_1, () => simpn_dis),
                          simp_post(simp_desc(prop_imp_not_2, prop_not_lem, () => simpn_con), () => simpn_not),
                          simp_post(simp_desc(prop_imp_connot_1, prop_imp_lem_2, () => simpn_dis), () => simpn_imp),
                          simp_post(simp_desc(prop_imp_imp_2, prop_imp_lem_1, () => simpn_con), () => simpn_imp)))

  /**
   * Function form of simpn_not with the same alternatives; as a def applied to x0, its references
   * to the other *_fun simplifiers resolve at call time.
   */
  def simpn_not_fun(x0: Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr (fma => fma.negp,
                       List(prop_not_true_fun,
                            prop_not_false_fun,
                            prop_not_not_fun,
                            simp_post_fun(prop_not_connot_fun,
                                          () => simpn_imp_fun _)))(x0)

  /**
   * Mirrors simpn_con: the inner simp_desc_fun re-simplifies with simpn_con_fun the parts picked
   * by prop_con_lem_1_fun, and the outer simp_post_fun runs simpn_con_fun again on the whole
   * result.
   */
  def simpn_con_fun(x0: Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(fma => fma.conp,
                       List(prop_con_true_fun,
                            prop_con_false_fun,
                            simp_post_fun(prop_con_not_1_fun, () => simpn_con_fun _),
                            simp_post_fun(simp_desc_fun(prop_con_connot_2_fun, prop_con_lem_1_fun, () => simpn_con_fun _), () => simpn_con_fun _),
                            simp_post_fun(simp_desc_fun(prop_con_connot_1_fun, prop_con_lem_1_fun, () => simpn_con_fun _), () => simpn_con_fun _)))(x0)

  /**
   * Mirrors simpn_dis rule for rule, every non-constant case finishing with simpn_imp_fun.
   */
  def simpn_dis_fun(x0: Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(fma => fma.disp,
                       List(prop_dis_true_fun,
                            prop_dis_false_fun,
                            simp_post_fun(prop_dis_not_1_fun, () => simpn_imp_fun _),
                            simp_post_fun(prop_dis_not_2_fun, () => simpn_imp_fun _),
                            simp_post_fun(simp_desc_fun(prop_dis_imp_1_fun, prop_imp_lem_2_fun, () => simpn_dis_fun _), () => simpn_imp_fun _),
                            simp_post_fun(simp_desc_fun(prop_dis_imp_2_fun, prop_imp_lem_2_fun, () => simpn_dis_fun _), () => simpn_imp_fun _)))(x0)

  /**
   * Mirrors simpn_imp; simpn_not_fun, simpn_con_fun and simpn_dis_fun are reached only through
   * thunks, closing the cycle among the four functions.
   */
  def simpn_imp_fun(x0: Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(fma => fma.impp,
                     List(prop_imp_true_fun,
                          prop_imp_false_fun,
                          simp_post_fun(prop_imp_not_1_fun, () => simpn_dis_fun _),
                          simp_post_fun(simp_desc_fun(prop_imp_not_2_fun, prop_not_lem_fun, () => simpn_con_fun _), () => simpn_not_fun _),
                          simp_post_fun(simp_desc_fun(prop_imp_connot_1_fun, prop_imp_lem_2_fun, () => simpn_dis_fun _), () => simpn_imp_fun _),
                          simp_post_fun(simp_desc_fun(prop_imp_imp_2_fun, prop_imp_lem_1_fun, () => simpn_con_fun _), () => simpn_imp_fun _)))(x0)

  /* simp_XXX simplifies formulas of the form XXX, where simp_f()
     simplifies their subformulas */

  def simp_not(simp_f: () => Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
    // Each builder pairs the connective's *_lem strategy, which chooses where simp_f descends,
    // with its simpn_* rule for the top.
    simp_node(prop_not_lem, simp_f, simpn_not)

  def simp_con(simp_f: () => Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    simp_node(prop_con_lem, simp_f, simpn_con)

  def simp_dis(simp_f: () => Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
    simp_node(prop_dis_lem, simp_f, simpn_dis)

  def simp_imp(simp_f: () => Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
    simp_node(prop_imp_lem, simp_f, simpn_imp)

  /**
   * The *_fun builders mirror simp_not to simp_imp, using the *_lem_fun strategies and the
   * simpn_*_fun node functions.
   */
  def simp_not_fun(simp_fun: () => Tlstate[Tlseq] => Tlstate[Tlseq]) : (Tlstate[Tlseq] => Tlstate[Tlseq]) =
    simp_node_fun(prop_not_lem_fun, simp_fun, simpn_not_fun)

  def simp_con_fun(simp_fun: () => Tlstate[Tlseq] => Tlstate[Tlseq]) : (Tlstate[Tlseq] => Tlstate[Tlseq]) =
    simp_node_fun(prop_con_lem_fun, simp_fun, simpn_con_fun)

  def simp_dis_fun(simp_fun: () => Tlstate[Tlseq] => Tlstate[Tlseq]) : (Tlstate[Tlseq] => Tlstate[Tlseq]) =
    simp_node_fun(prop_dis_lem_fun, simp_fun, simpn_dis_fun)

  def simp_imp_fun(simp_fun: () => Tlstate[Tlseq] => Tlstate[Tlseq]) : (Tlstate[Tlseq] => Tlstate[Tlseq]) =
    simp_node_fun(prop_imp_lem_fun, simp_fun, simpn_imp_fun)

  /**
   * prop_ax is combined by r_or2 as the first alternative, ahead of the r_or over the four
   * connective simplifiers, which all share the same subformula simplifier simp_f.
   */
  def simp_prop(simp_f: () => Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    r_or2(prop_ax, r_or(List(simp_not(simp_f), simp_con(simp_f), simp_dis(simp_f), simp_imp(simp_f))))

  /**
   * Function form of simp_prop: prop_ax_fun first via rfun_or2, then hrfun_or over the four
   * branches, each tagged with the hash value of its connective.
   */
  def simp_prop_fun(simp_fun: () => Tlstate[Tlseq] => Tlstate[Tlseq]): (Tlstate[Tlseq] => Tlstate[Tlseq]) =
    rfun_or2(prop_ax_fun,
             hrfun_or(List((hashval_not, simp_not_fun(simp_fun)),
                           (hashval_con, simp_con_fun(simp_fun)),
                           (hashval_dis, simp_dis_fun(simp_fun)),
                           (hashval_imp, simp_imp_fun(simp_fun)))))

  /**
   * Ties the knot: prop_simplify_fun passes itself as the subformula simplifier, so subformulas at
   * any depth are simplified by the same function before their own connective's rule runs; the
   * thunk delays the self-reference until a subformula is reached.
   */
  def prop_simplify_fun(x0: Tlstate[Tlseq]) : Tlstate[Tlseq] =
    simp_prop_fun(() => prop_simplify_fun _)(x0)

  /**
   * Wraps prop_simplify_fun as the rule "prop simplify" under hashval_none rather than a
   * connective hash.
   */
  val prop_simplify : Tlrule[Tlseq,Tlseq] =
    rulefun_to_rule(hashval_none, "prop simplify", prop_simplify_fun)

  /**
   * The con true and con false rules, each in its _1 and _2 variant; prop_con_norm_funs holds
   * their function forms in the same order.
   */
  val prop_con_norms: List[Tlrule[Tlseq,Tlseq]] =
   List(prop_con_true_1, prop_con_true_2,
         prop_con_false_1, prop_con_false_2)

  val prop_con_norm_funs: List[Tlstate[Tlseq] => Tlstate[Tlseq]] =
   List(prop_con_true_1_fun, prop_con_true_2_fun,
         prop_con_false_1_fun, prop_con_false_2_fun)

  /**
   * Associativity of disjunction as a pattern equivalence: a left-nested or on the left side, the
   * ungrouped form on the right.
   */
  private val parsedvalue4236: PatExpr = Parse.parse_patexpr("($Phi1 or $Phi2) or $Psi <-> $Phi1 or $Phi2 or $Psi")

  /**
   * primr_mlem turns the parsed equivalence into a primitive rule named "dis ass"; the rule and
   * function below are built from its hash, name, test and application.
   */
  val prop_dis_ass0 = primr_mlem("dis ass", parsedvalue4236)

  /**
   * The test runs as soon as the rule is asked for alternatives, so a non-matching goal fails
   * there; only the application is deferred in the single returned alternative, and it reuses the
   * argument the test computed. Every *0 primitive below is wrapped the same way.
   */
  val prop_dis_ass =
    new Tlrule(prop_dis_ass0.primr_hash, prop_dis_ass0.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_dis_ass0.primr_testfunc(s);
        List(( prop_dis_ass0.primr_name, () => prop_dis_ass0.primr_appfunc(s,rulearg))) });

  /**
   * Runs the test and the application back to back on the given state, without offering a named
   * alternative.
   */
  def prop_dis_ass_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_dis_ass0.primr_testfunc(state);
    val rulestate = prop_dis_ass0.primr_appfunc(state,rulearg);
    rulestate
    }

  /**
   * The disjunction normalisations, including associativity; prop_dis_norm_funs lists their
   * function forms in the same order.
   */
  val prop_dis_norms: List[Tlrule[Tlseq,Tlseq]] =
    List(prop_dis_false_1, prop_dis_false_2,
         prop_dis_true_1, prop_dis_true_2,
         prop_dis_ass)

  val prop_dis_norm_funs: List[Tlstate[Tlseq] => Tlstate[Tlseq]] =
    List(prop_dis_false_1_fun, prop_dis_false_2_fun,
         prop_dis_true_1_fun, prop_dis_true_2_fun,
         prop_dis_ass_fun)

  /**
   * Tries the listed normalisations only on goals whose formula satisfies disp.
   */
  def prop_dis_norm_fun(x0: Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(fma => fma.disp, prop_dis_norm_funs)(x0)

  /**
   * Exposes prop_dis_norm_fun as the rule "prop dis norm" under hashval_dis.
   */
  val prop_dis_norm : Tlrule[Tlseq,Tlseq] =
  rulefun_to_rule(hashval_dis,
		  "prop dis norm",
		  prop_dis_norm_fun)

  /**
   * The four eqv lemmas from here on cover true or false on either side of an equivalence; the
   * false cases produce a negation of the other side.
   */
  private val parsedvalue4237: PatExpr = Parse.parse_patexpr("(true <-> $psi)  <-> $psi")

  val prop_eqv_true_10 = primr_mlem("eqv true 1", parsedvalue4237)
  val prop_eqv_true_1 =
    new Tlrule(prop_eqv_true_10.primr_hash, prop_eqv_true_10.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_eqv_true_10.primr_testfunc(s);
        List(( prop_eqv_true_10.primr_name, () => prop_eqv_true_10.primr_appfunc(s,rulearg))) });

  def prop_eqv_true_1_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_eqv_true_10.primr_testfunc(state);
    val rulestate = prop_eqv_true_10.primr_appfunc(state,rulearg);
    rulestate
    }

  private val parsedvalue4238: PatExpr = Parse.parse_patexpr("($phi <-> true)  <-> $phi")

  val prop_eqv_true_20 = primr_mlem("eqv true 2", parsedvalue4238)
  val prop_eqv_true_2 =
    new Tlrule(prop_eqv_true_20.primr_hash, prop_eqv_true_20.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_eqv_true_20.primr_testfunc(s);
        List(( prop_eqv_true_20.primr_name, () => prop_eqv_true_20.primr_appfunc(s,rulearg))) });

  def prop_eqv_true_2_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_eqv_true_20.primr_testfunc(state);
    val rulestate = prop_eqv_true_20.primr_appfunc(state,rulearg);
    rulestate
    }

  private val parsedvalue4239: PatExpr = Parse.parse_patexpr("(false <-> $psi) <-> not $psi")

  val prop_eqv_false_10 = primr_mlem("eqv false 1", parsedvalue4239)
  val prop_eqv_false_1 =
    new Tlrule(prop_eqv_false_10.primr_hash, prop_eqv_false_10.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_eqv_false_10.primr_testfunc(s);
        List(( prop_eqv_false_10.primr_name, () => prop_eqv_false_10.primr_appfunc(s,rulearg))) });

  def prop_eqv_false_1_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_eqv_false_10.primr_testfunc(state);
    val rulestate = prop_eqv_false_10.primr_appfunc(state,rulearg);
    rulestate
    }

  private val parsedvalue4240: PatExpr = Parse.parse_patexpr("($phi <-> false) <-> not $phi")

  val prop_eqv_false_20 = primr_mlem("eqv false 2", parsedvalue4240)
  val prop_eqv_false_2 =
    new Tlrule(prop_eqv_false_20.primr_hash, prop_eqv_false_20.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_eqv_false_20.primr_testfunc(s);
        List(( prop_eqv_false_20.primr_name, () => prop_eqv_false_20.primr_appfunc(s,rulearg))) });

  def prop_eqv_false_2_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_eqv_false_20.primr_testfunc(state);
    val rulestate = prop_eqv_false_20.primr_appfunc(state,rulearg);
    rulestate
    }

  /**
   * Factors a conjunct $Phi shared by both disjuncts out of the disjunction.
   */
  private val parsedvalue4241: PatExpr = Parse.parse_patexpr("$Phi and $Psi1 or $Phi and $Psi2 <-> " +
                                                             "$Phi and ($Psi1 or $Psi2)")

  /**
   * The lemma rule is wrapped by primr_weakenp before being used like the other *0 primitives.
   */
  val prop_contract_dis_con0 =
  (primr_weakenp(primr_mlem("contract dis con",
                            parsedvalue4241)));

  val prop_contract_dis_con =
    new Tlrule(prop_contract_dis_con0.primr_hash, prop_contract_dis_con0.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_contract_dis_con0.primr_testfunc(s);
        List(( prop_contract_dis_con0.primr_name, () => prop_contract_dis_con0.primr_appfunc(s,rulearg))) });

  def prop_contract_dis_con_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_contract_dis_con0.primr_testfunc(state);
    val rulestate = prop_contract_dis_con0.primr_appfunc(state,rulearg);
    rulestate
    }

  /**
   * Builds the bindings for $Phi0, $Phi1 and $Psi1. Example: phis = [a, b], psis = [a, c], phi0s =
   * [a] gives phi1s = [b], psi1s = [c] and (a, (b, c)), so a and b or a and c becomes a and (b or
   * c). The nested pair matches the PatPair shape given in prop_contract_dis_con_gen0.
   */
  def prop_appf_contract_dis_con(phis: List[Expr], psis: List[Expr],
				 phi0s: List[Expr]) = {
    // The leftover conjuncts are taken from each side separately, both minus the same shared list.
    val phi1s = detdifference(phis, phi0s)
    val psi1s = detdifference(psis, phi0s)
    val phi0 = mk_conjunction(phi0s)
    val phi1 = mk_conjunction(phi1s)
    val psi1 = mk_conjunction(psi1s)
    (phi0, (phi1, psi1))
  }

  // fails if the two sides share no conjunct
  def prop_tstf_contract_dis_con(in: Tlseq) = {
    // in carries the two disjuncts matched by the PatTlseq(bigphimv, bigpsimv) parameter, $Phi in
    // the env slot and $Psi in the expr slot.
    val phi = in.tlseq_env
    val psi = in.tlseq_expr
    val phis = phi.split_conjunction
    val psis = psi.split_conjunction
    // The shared conjuncts are computed eagerly here; splitting them into the three bindings is
    // deferred in the returned thunk.
    val phi0s = detintersection(phis, psis)
    if (phi0s.isEmpty) fail
    else (() => prop_appf_contract_dis_con(phis, psis, phi0s))
  }

  /**
   * Unlike prop_contract_dis_con, the common part is not fixed by the pattern but computed by
   * prop_tstf_contract_dis_con, so shared conjuncts at any position qualify.
   */
  private val parsedvalue4242: PatExpr = Parse.parse_patexpr("$Phi or $Psi <-> $Phi0 and ($Phi1 or $Psi1)")

  /**
   * mksparam bundles the PatTlseq of the matched $Phi and $Psi, the PatPair shape of the triple
   * from prop_appf_contract_dis_con, and the test function; primr_weakenp wraps the result as in
   * prop_contract_dis_con0.
   */
  val prop_contract_dis_con_gen0 =
  (primr_weakenp(primr_pmlem("contract dis con gen",
                             parsedvalue4242,
                             mksparam(PatTlseq(bigphimv,bigpsimv),
                                      PatPair.toPatPair((bigphi0mv, PatPair(bigphi1mv, bigpsi1mv))),
                                      prop_tstf_contract_dis_con))));

  val prop_contract_dis_con_gen =
    new Tlrule(prop_contract_dis_con_gen0.primr_hash, prop_contract_dis_con_gen0.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_contract_dis_con_gen0.primr_testfunc(s);
        List(( prop_contract_dis_con_gen0.primr_name, () => prop_contract_dis_con_gen0.primr_appfunc(s,rulearg))) });

  def prop_contract_dis_con_gen_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_contract_dis_con_gen0.primr_testfunc(state);
    val rulestate = prop_contract_dis_con_gen0.primr_appfunc(state,rulearg);
    rulestate
    }

  // the conjuncts of phi that satisfy fct
  def remove_if_not_con(fct : Expr => Boolean, phi : Expr) : List[Expr] =
    // Nested conjunctions are flattened left to right, and a non-conjunction counts as a single
    // conjunct. Example: (a and b) and c with fct true on a and c gives [a, c].
    if (phi.conp)
      remove_if_not_con(fct, phi.fma1):::remove_if_not_con(fct, phi.fma2)
    else
      if (fct(phi)) List(phi) else Nil

  // adds the terms taus to the first class they share an element with
  def assoc_eqs_add[A](asseqs : List[List[A]], taus : List[A]) : List[List[A]] = {
    // An empty class list gets taus as a new class; a class disjoint from taus is kept and the
    // search continues in the tail. Only the first overlapping class absorbs taus. Example: [[x,
    // y], [z]] with [y, 1] gives [union of [y, 1] and [x, y], [z]].
    if (asseqs.isEmpty) List(taus)
    else
      if (disjoint(taus, asseqs.head)) asseqs.head::assoc_eqs_add(asseqs.tail, taus)
      else detunion(taus, asseqs.head)::asseqs.tail
  }

  // replaces terms in tau by a variable-free term they are equal to in env
  def prop_insert_constant_eqs(tau : Expr, env : Expr) : (Expr, List[Csimprule]) = {
    // Fails at once unless tau satisfies plfmap; the same test filters the environment equations
    // used below.
    if (!(tau.plfmap)) fail
    val eqs = remove_if_not_con((phi => phi.eqp && phi.plfmap), env)
    // Each equation t1 = t2 adds the pair [t1, t2] to the classes, so x = y followed by y = 3 ends
    // in one class holding x, y and 3.
    val asseqs = eqs.foldLeft(Nil : List[List[Expr]])((asseqs1, eq) => {
      val tau1 = eq.term1
      val tau2 = eq.term2
      assoc_eqs_add(asseqs1, List(tau1, tau2))
    })
    // Within a class, terms without free variables are constants; the others split into stats (not
    // statxovp, no flexible free variable) and dyns. With a constant, every non-constant term maps
    // to the class's first constant; a class without one contributes no pair, stats or not.
    val eqs1 = FlatMap((taus : List[Expr]) =>
      {val tausandvs = taus.map((tau1 : Expr) => (tau1, tau1.free))
       val res0 = tausandvs.partition(tauandvs => tauandvs._2.isEmpty)
       val consts = fsts(res0._1)
       val res1 = res0._2.partition(tauandvs =>
         !tauandvs._1.statxovp && !tauandvs._2.exists(x => x.flexiblep))
       val stats = fsts(res1._1)
       val dyns = fsts(res1._2)
       if (!consts.isEmpty) (stats:::dyns).map(tau1 => (tau1, consts.head))
       else
         if (!stats.isEmpty) Nil
         else Nil }:List[(Expr, Expr)], asseqs)
    // Fails when no class held a constant, so there is nothing to substitute.
    if (eqs1.isEmpty) fail
    // Substitutes the pairs one after another with subst_term_not_in_prog, collecting the
    // Csimprules each step reports. Example: env x = 3 and y = x with tau f(y): the class of x, 3
    // and y yields x -> 3 and y -> 3, and tau becomes f(3).
    val (tau0, used) =
      eqs1.foldLeft((tau, Nil : List[Csimprule]))(
	  (res2 : (Expr, List[Csimprule]), eq : (Expr, Expr)) => {
	    val tau1 = res2._1
	    val used2 = res2._2
	    val res3 = tau1.subst_term_not_in_prog(eq._1, eq._2, Simpllist.null_acilist)
	    (res3._1, detunion(res3._2, used2))})
    // Also fails when the substitutions left tau unchanged, e.g. none of the class terms occurs in
    // it.
    if (tau == tau0) fail
    (tau0, used)
  }

  /**
   * Simplifies xpr against the sequent envseq and returns it with the rules used; an unchanged
   * expression counts as failure.
   */
  def prop_simplify_with_simplifier(xpr : Expr, envseq : Seq, devinfo :Systeminfo) : (Expr, List[Csimprule]) = {
    val res = envseq.simplify_expr_simple(xpr, devinfo)
    val xpr0 = res.sffma
    val used = res.sfusedrules
    if (xpr == xpr0) fail
    else (xpr0, used)
  }

  /**
   * Alternates simplifier and constant insertion. The first simplifier call must change xpr or the
   * whole call fails; afterwards, a failing step (insertion, or the simplifier in the recursive
   * call) returns the last result reached, with the union of all rules used so far.
   */
  def prop_simplify_with_insert_constant_eqs_h(xpr : Expr, env : Expr, envseq : Seq, devinfo : Systeminfo) : (Expr, List[Csimprule]) = {
    val (xpr0, used) = prop_simplify_with_simplifier(xpr, envseq, devinfo)
    orl({ val res1 = prop_insert_constant_eqs(xpr0, env)
          val xpr1 = res1._1
          val used11 = detunion(used, res1._2)
          orl({ val res2 = prop_simplify_with_insert_constant_eqs_h(xpr1,env,envseq, devinfo)
                val xpr2 = res2._1
                val used2 = detunion(used11, res2._2)
                (xpr2, used2)
              },
            (xpr1, used11))
        },
      (xpr0, used))
  }

  /**
   * Constant insertion, and so any failure, happens at test time; the thunk only rebuilds the
   * state with the same environment, the new goal expression and the used rules recorded by
   * st_add_useds.
   */
  def prop_ins_eq_tst(state : Tlstate[Tlseq]) = {
     val in = state.st_obj
     val env = in.tlseq_env
     val tau = in.tlseq_expr
     val res = prop_insert_constant_eqs(tau, env)
     val tau0 = res._1
     val used = res._2
     (() => st_add_useds(used, state.setSt_obj(Tlseq(env, tau0))))
  }

  /**
   * Same computation as prop_ins_eq_tst, applied at once.
   */
  def prop_ins_eq_fun(state : Tlstate[Tlseq]) = {
     val in = state.st_obj
     val env = in.tlseq_env
     val tau = in.tlseq_expr
     val res = prop_insert_constant_eqs(tau, env)
     val tau0 = res._1
     val used = res._2
     st_add_useds(used, state.setSt_obj(Tlseq(env, tau0)))
  }

  val prop_ins_eq = r_mk_state("ins eq", prop_ins_eq_tst)

  /**
   * The environment's conjuncts become the antecedent of a sequent with empty succedent, and the
   * goal expression is simplified against it using the system info of the state's devinfo; an
   * unchanged result fails at test time.
   */
  def prop_simplifier_tst(state : Tlstate[Tlseq]) = {
    val in = state.st_obj
    val env = in.tlseq_env
    val tau = in.tlseq_expr
    val envseq = mkseq(env.split_conjunction, Nil)
    val res = envseq.simplify_expr_simple(tau, state.st_devinfo.devinfosysinfo)
    val tau0 = res.sffma
    val used = res.sfusedrules
    if (tau == tau0) fail
    (() => st_add_useds(used, state.setSt_obj(Tlseq(env, tau0))))
  }

  /**
   * Function form of prop_simplifier_tst, applied immediately.
   */
  def prop_simplifier_fun(state : Tlstate[Tlseq]) = {
    val in = state.st_obj
    val env = in.tlseq_env
    val tau = in.tlseq_expr
    val envseq = mkseq(env.split_conjunction, Nil)
    val res = envseq.simplify_expr_simple(tau, state.st_devinfo.devinfosysinfo)
    val tau0 = res.sffma
    val used = res.sfusedrules
    if (tau == tau0) fail
    st_add_useds(used, state.setSt_obj(Tlseq(env, tau0)))
  }

  val prop_simplifier = r_mk_state("simplifier", prop_simplifier_tst)

  // alternates simplifier and insertion of constant equations as long as one of them succeeds
  def prop_simplifier_ext_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // ruf chains simplifier, constant insertion and ruf again; the thunk keeps this def from
    // expanding itself endlessly while it is being built.
    def ruf : Tlstate[Tlseq] => Tlstate[Tlseq] =
      rfun_post2(prop_simplifier_fun _,
        rfun_post_lazy(prop_ins_eq_fun _, () => ruf))
    // Starts with an attempt at constant insertion before entering ruf.
    rfun_try2(prop_ins_eq_fun _, ruf)(x0)
  }

  /**
   * Exposes prop_simplifier_ext_fun as a rule under hashval_none.
   */
  val prop_simplifier_ext = rulefun_to_rule(hashval_none, "prop simplifier ext",
                                            prop_simplifier_ext_fun)

  /**
   * Reads goal, environment, the weaken and dnf flags and the current argument from the state and
   * hands them to print_info_anyfail; the format consumes phi, the two flags, the argument and env
   * in that order.
   */
  def prop_show_environment_app(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val in = state.st_obj
    val env = in.tlseq_env
    val phi = in.tlseq_expr
    print_info_anyfail("Environment formulas",
  		  lformat("Current goal: ~2%~A~2%~\n                    Current 'weaken?' flag: ~A~%~\n                                Current 'dnf?' flag: ~A~3%~\n                                Current argument: ~2%~A~3%~\n                                Current local environment:~2%~A", phi, state.st_weakenp, state.st_dnfp, state.st_thearg, env))
  }

  /**
   * r_mk_state_app builds the rule "show environment" directly from the application function.
   */
  val prop_show_environment = r_mk_state_app("show environment", prop_show_environment_app)

  /**
   * Negated disjunction becomes a conjunction of negations; the lemma after it turns a negated
   * implication into a conjunction.
   */
  private val parsedvalue4243: PatExpr = Parse.parse_patexpr("not ($Phi1 or $Phi2) <-> " +
                                                             "not $Phi1 and not $Phi2")

  val prop_norm_not_dis0 = primr_mlem("not dis", parsedvalue4243)

  val prop_norm_not_dis =
    new Tlrule(prop_norm_not_dis0.primr_hash, prop_norm_not_dis0.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_norm_not_dis0.primr_testfunc(s);
        List(( prop_norm_not_dis0.primr_name, () => prop_norm_not_dis0.primr_appfunc(s,rulearg))) });

  def prop_norm_not_dis_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_norm_not_dis0.primr_testfunc(state);
    val rulestate = prop_norm_not_dis0.primr_appfunc(state,rulearg);
    rulestate
    }

  private val parsedvalue4244: PatExpr = Parse.parse_patexpr("not ($Psi1 -> $Psi2) <-> " +
                                                             "$Psi1 and not $Psi2")

  val prop_norm_not_imp0 = primr_mlem("not imp", parsedvalue4244)

  val prop_norm_not_imp =
    new Tlrule(prop_norm_not_imp0.primr_hash, prop_norm_not_imp0.primr_name,
      (s : Tlstate[Tlseq]) => {
        val rulearg = prop_norm_not_imp0.primr_testfunc(s);
        List(( prop_norm_not_imp0.primr_name, () => prop_norm_not_imp0.primr_appfunc(s,rulearg))) });

  def prop_norm_not_imp_fun(state: Tlstate[Tlseq]) : Tlstate[Tlseq] =
  { val rulearg = prop_norm_not_imp0.primr_testfunc(state);
    val rulestate = prop_norm_not_imp0.primr_appfunc(state,rulearg);
    rulestate
    }

  /**
   * On negations, tries double negation and the two lemmas above, each moving the negation one
   * level inward.
   */
  val prop_norm_cnf : Tlrule[Tlseq,Tlseq] =
    r_or_testexpr (fma => fma.negp,
                       List(prop_not_not,
                            prop_norm_not_dis,
                            prop_norm_not_imp))

  def prop_norm_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(fma => fma.negp,
                       List(prop_not_not_fun,
       	    	       	    prop_norm_not_dis_fun,
                 	    prop_norm_not_imp_fun))(x0)

  /**
   * Traverses the goal with prop_con_traverse_fun as descent, applying prop_norm_cnf_fun at the
   * visited nodes.
   */
  def prop_normalize_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    sfun_traverse_pre(prop_con_traverse_fun _, prop_norm_cnf_fun _)(x0)

  /**
   * Same traversal as prop_normalize_cnf_fun, wrapped as the rule "normalize cnf".
   */
  val prop_normalize_cnf : Tlrule[Tlseq,Tlseq] =
    rulefun_to_rule(hashval_none, "normalize cnf",
                    sfun_traverse_pre(prop_con_traverse_fun, prop_norm_cnf_fun))

  /**
   * The 21 flat simplification rules; prop_simp_funs holds the same rules in the same order.
   */
  val prop_simps: List[Tlrule[Tlseq,Tlseq]] =
    List(prop_not_true, prop_not_false,
         prop_not_not,
         prop_con_true_1, prop_con_true_2,
         prop_con_false_1, prop_con_false_2,
         prop_dis_true_1, prop_dis_true_2,
         prop_dis_false_1, prop_dis_false_2,
         prop_dis_ass,
         prop_imp_true_1, prop_imp_true_2,
         prop_imp_false_1, prop_imp_false_2,
         prop_eqv_true_1, prop_eqv_true_2,
         prop_eqv_false_1, prop_eqv_false_2,
         prop_ax)

  /**
   * Each function is tagged with the hash of the connective its rule matches, prop_ax_fun with
   * hashval_none; prop_simp_fun passes these tags to hrfun_or.
   */
  val prop_simp_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((hashval_not, prop_not_true_fun),
         (hashval_not, prop_not_false_fun),
         (hashval_not, prop_not_not_fun),
         (hashval_con, prop_con_true_1_fun),
         (hashval_con, prop_con_true_2_fun),
         (hashval_con, prop_con_false_1_fun),
         (hashval_con, prop_con_false_2_fun),
         (hashval_dis, prop_dis_true_1_fun),
         (hashval_dis, prop_dis_true_2_fun),
         (hashval_dis, prop_dis_false_1_fun),
         (hashval_dis, prop_dis_false_2_fun),
         (hashval_dis, prop_dis_ass_fun),
         (hashval_imp, prop_imp_true_1_fun),
         (hashval_imp, prop_imp_true_2_fun),
         (hashval_imp, prop_imp_false_1_fun),
         (hashval_imp, prop_imp_false_2_fun),
         (hashval_equiv, prop_eqv_true_1_fun),
         (hashval_equiv, prop_eqv_true_2_fun),
         (hashval_equiv, prop_eqv_false_1_fun),
         (hashval_equiv, prop_eqv_false_2_fun),
         (hashval_none, prop_ax_fun))

  def prop_simp_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
      hrfun_or(prop_simp_funs)(x0)

  /**
   * Exposes prop_simp_fun as the rule "prop simp" under hashval_none.
   */
  val prop_simp : Tlrule[Tlseq,Tlseq] =
    rulefun_to_rule(hashval_none, "prop simp",
                    prop_simp_fun)

  /**
   * Passes prop_simplifier_fun, wrapped by rfun_opt, as the extra function of primr_mlem_pre;
   * primr_set_name then sets the rule name to name.
   */
  def prop_primmlem_pre(name: String, lem: PatExpr): Primtlrule[Tlseq,Tlseq,LTLMT] =
    primr_set_name(name, primr_mlem_pre(name, lem, rfun_opt(prop_simplifier_fun)))

  /**
   * Parameterised variant of prop_primmlem_pre: param is passed through to primr_pmlem_pre along
   * with the same rfun_opt-wrapped simplifier.
   */
  def prop_primpmlem_pre[A, B](name: String, lem: PatExpr, param: Paramfun): Primtlrule[Tlseq,Tlseq,LTLMT] =
    primr_set_name(name, primr_pmlem_pre(name, lem, param, rfun_opt(prop_simplifier_fun)))

}
