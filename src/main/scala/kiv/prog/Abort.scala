/*
 * Represents the abort statement as one shared object of unit type with no return type, which is
 * also usable as a pattern.
 */
package kiv.prog

import kiv.expr.Type
import kiv.mvmatch.PatProg
import kiv.printer._
import kiv.signature.GlobalSig

/******************Actual Programs***************/
// abort
/***********************************************/

case object Abort extends Prog with PatProg {
  def Abort: Prog = this

  def typ: Type = GlobalSig.unit_type

  def optreturntype: Option[Type] = None

  /**
   * Overriding abortp lets callers recognise this object as abort.
   */
  override def abortp: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_abort(container, pos, this)

}
