/*
 * Prog node pairing a procedure and its argument list with an expression; printing dispatches to
 * prep_bcall.
 */
package kiv.prog

import kiv.expr.{Type, Expr}
import kiv.printer.{Prepenv,Prepobj}

case class Bcall(override val proc: Proc, override val apl: Apl, override val cxp: Expr) extends Prog {
  override def bcallp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_bcall(container, pos, this)
  def typ: Type = proc.resulttype
  /**
   * Its type comes from the procedure, yet it contributes no return type.
   */
  def optreturntype: Option[Type] = None
}
