/*
 * Defines the rely-guarantee box formula, which has no run condition. Its optrun is None, and
 * rebuilding through RGFma ignores any optrun passed in.
 */
package kiv.expr

/** Rely-guarantee box formula. */
@SerialVersionUID(123L)
case class Rgbox0(override val vl: List[Xov], override val rely: Expr, override val guar: Expr, override val inv: Expr,
                  override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends RGFma {
  override def rgboxp: Boolean = true
  def optrun: Option[Expr] = None
  def RGFma(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, optrun: Option[Expr], prog: PExpr,
            fma: Expr, exceptions: List[ExceptionSpecification]): Expr =
    Rgbox0(vl, rely, guar, inv, prog, fma, exceptions)
}
