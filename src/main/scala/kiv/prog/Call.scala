/*
 * Prog node for a procedure applied to an argument list; printing dispatches to prep_call.
 */
package kiv.prog

import kiv.expr.Type
import kiv.printer.{Prepenv,Prepobj}

case class Call(override val proc: Proc, override val apl: Apl) extends Prog {
  override def callp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_call(container, pos, this)
  def typ: Type = proc.resulttype
  /**
   * Contributes no return type.
   */
  def optreturntype: Option[Type] = None
}
