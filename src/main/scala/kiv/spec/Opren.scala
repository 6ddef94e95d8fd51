/*
 * Renames one operation to one operation; as a Symmap it is an Opmap to that operation's instance.
 */
package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.module.Isexpr

case class Opren(override val op: Op, override val renop: NumOp, comment: String) extends Symren {
  override def oprenp: Boolean = true
  def symrentosymmap: Symmap = Opmap(op, List(Isexpr(renop.toInstOp)), comment)
}
