package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.expr.ExprConstrs.{mkalw, mkev, mksnx, mksustains, mkwnx}
import kiv.kivstate.Devinfo
import kiv.prog.Anydeclaration
import kiv.signature.GlobalSig.{false_op, true_op}
import kiv.util.Primitive.detunion_eq

/**
 * Functions on temporal formulas used by the calculus and by the program rules.
 */
object TLFct {

  /**
   * The formula "x = x' and ..." for the given variables (true for none).
   */
  object Primedeqs {
    def apply(vl: List[Xov]): Expr = Param.mkprimedeqs(vl)
  }

  def mapping_apply_exprs(exprs: List[Expr], theta: List[(Expr, Expr)]): List[Expr] =
    exprs.map(_.mapping_apply_expr(theta))

  /**
   * The free variables of the domain and the range of the mapping.
   */
  def mapping_freevars(theta: List[(Expr, Expr)]): List[Xov] =
    theta.foldLeft(List[Xov]())((vs, pair) => detunion_eq(vs, detunion_eq(pair._1.free, pair._2.free)))

  // constructors that simplify with true and false

  def mk_t_f_alw(phi: Expr): Expr = if (phi.truep || phi.falsep) phi else mkalw(phi)
  def mk_t_f_ev(phi: Expr): Expr = if (phi.truep || phi.falsep) phi else mkev(phi)
  def mk_t_f_snx(phi: Expr): Expr = if (phi.falsep) phi else mksnx(phi)
  def mk_t_f_wnx(phi: Expr): Expr = if (phi.truep) phi else mkwnx(phi)
  def mk_t_f_sustains(phi: Expr, psi: Expr): Expr = if (psi.truep) true_op else mksustains(phi, psi)

  // procedure calls in temporal formulas

  /**
   * The declaration of the procedure the formula calls first, with its value and reference
   * arguments; fails if the call cannot be unfolded.
   */
  def test_callable(phi: Expr, devinfo: Devinfo, allow_nonflatp: Boolean, interactivep: Boolean,
                    contractp: Boolean): (Anydeclaration, List[Expr], List[Expr]) = ???

  /**
   * The formula with the first call replaced by the body (or the contract) of the procedure.
   */
  def compute_call_result(phi: Expr, pdecl: Anydeclaration, specname: String, lemname: String, topys: List[Expr],
                          azs: List[Expr], vars: List[Xov], allvars: List[Xov], contractp: Boolean, leftp: Boolean): Expr = ???
}
