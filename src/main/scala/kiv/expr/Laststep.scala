/*
 * Singleton boolean-typed expression, also usable as a pattern, whose lastp check answers true and
 * whose preparation is handed to the Prepenv.
 */
package kiv.expr

import kiv.mvmatch.PatExpr
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.signature.GlobalSig

case object Laststep extends Expr with PatExpr {
  /** The object itself, as an expression. */
  def Laststep: Expr = this

  override def lastp = true
  /**
   * The type is fixed, so the object types as bool wherever it appears.
   */
  override def typ = GlobalSig.bool_type

  /**
   * The container and position are passed to prep_last unchanged.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
    pe.prep_last(container, pos, this)
}
