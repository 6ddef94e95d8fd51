package kiv.expr

import kiv.signature.GlobalSig

/**
 * Rely-guarantee formulas: Rgbox0 and Rgdia0 (the latter with a run condition) over the local
 * variables vl, with rely, guarantee, invariant, program, postcondition and exceptions.
 */
abstract class RGFma extends Expr {
  def vl: List[Xov]
  def rely: Expr
  def guar: Expr
  def inv: Expr
  def optrun: Option[Expr]
  def prog: PExpr
  def fma: Expr
  def exceptions: List[ExceptionSpecification]
  override def typ: Type = GlobalSig.bool_type
  /** The same kind of formula from other parts; a box ignores the run condition. */
  def RGFma(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, optrun: Option[Expr], prog: PExpr,
            fma: Expr, exceptions: List[ExceptionSpecification]): Expr
}

object RGFma {
  def unapply(r: RGFma): Some[(List[Xov], Expr, Expr, Expr, Option[Expr], PExpr, Expr, List[ExceptionSpecification])] =
    Some((r.vl, r.rely, r.guar, r.inv, r.optrun, r.prog, r.fma, r.exceptions))
}
