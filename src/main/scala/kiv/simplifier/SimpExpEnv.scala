package kiv.simplifier

import kiv.congruence.Congruence
import kiv.expr.{All, Ex, Expr}

/**
 * The environment in which one formula is simplified: the other formulas of the sequent as side
 * formulas, whether the formula stands in the antecedent, whether forward rules are used,
 * whether simplification is exhaustive and quantifiers are eliminated, the nesting level, the
 * record of used rules, whether the formula is at top level, whether program formulas may be
 * rewritten, and the congruence closure of the side formulas if it is used.
 */
case class SimpExpEnv(env_strseq: Structseq,
                      env_antp: Boolean,
                      fwp: Boolean,
                      exhaustive: Boolean,
                      el_quantp: Boolean,
                      level: Int,
                      env_used: SimpUsedEnv,
                      env_topp: Boolean = true,
                      env_dlprogp: Boolean = false,
                      cc: Option[Congruence] = None) {

  /** fct applied to each argument list in turn, beta-reduced where fct is a lambda. */
  def mknbetaap(fct: Expr, arglis: List[List[Expr]]): Expr = redap.mknbetaap(fct, arglis)

  def mkredap(fct: Expr, args: List[Expr]): Expr = redap.mkredap(fct, args)

  /**
   * fct applied to the terms left on a matcher stack: they are grouped into argument lists
   * following the function type of fct.
   */
  def mknbetaap_flat(fct: Expr, astack: List[Expr]): Expr =
    if (astack.isEmpty) fct
    else {
      val n = fct.typ.typelist.length
      mknbetaap_flat(mkredap(fct, astack.take(n)), astack.drop(n))
    }

  /** The simplified formula, or null if no rule applies; topargs are arguments the formula is applied to. */
  def simplify_expr0_toplevel(phi: Expr, topargs: List[Expr]): Expr = ???
  def simplify_eq(phi: Expr, toplevelp: Boolean): Expr = ???
  def simplify_ite(phi: Expr): Expr = ???
  def simplify_modfun(phi: Expr): Expr = ???
  def simplify_con(phi: Expr): Expr = ???
  def simplify_dis(phi: Expr): Expr = ???
  def simplify_imp(phi: Expr): Expr = ???
  def simplify_equiv(phi: Expr): Expr = ???
  def simplify_neg(phi: Expr): Expr = ???
  def simplify_lambda(phi: Expr): Expr = ???
  def simplify_quant(phi: Expr, existsp: Boolean): Expr = ???
}
