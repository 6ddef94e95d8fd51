/*
 * Maps one operation to a list of expressions or procedures; toPair drops the comment.
 */
package kiv.spec

import kiv.expr.Op
import kiv.module.Exprorproc

case class Opmap(override val op: Op, override val mapexprorproclist: List[Exprorproc], comment: String) extends Symmap {
  override def opmapp: Boolean = true
  def toPair: (Op, List[Exprorproc]) = (op, mapexprorproclist)
}
