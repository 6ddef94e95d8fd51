/*
 * Defines the rely-guarantee diamond formula, which carries a run condition exposed as Some(run).
 * Rebuilding through RGFma takes the given optrun and falls back to the current run when that is
 * None.
 */
package kiv.expr

/** Rely-guarantee diamond formula; run is the run condition. */
@SerialVersionUID(123L)
case class Rgdia0(override val vl: List[Xov], override val rely: Expr, override val guar: Expr, override val inv: Expr,
                  override val run: Expr, override val prog: PExpr, override val fma: Expr,
                  override val exceptions: List[ExceptionSpecification])
  extends RGFma {
  override def rgdiap: Boolean = true
  def optrun: Option[Expr] = Some(run)
  def RGFma(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, optrun: Option[Expr], prog: PExpr,
            fma: Expr, exceptions: List[ExceptionSpecification]): Expr =
    Rgdia0(vl, rely, guar, inv, optrun.getOrElse(run), prog, fma, exceptions)
}
