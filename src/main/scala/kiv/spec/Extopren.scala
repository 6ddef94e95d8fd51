package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.module.Isexpr

/** Renames an operation to several operations (one per component of a tuple sort). */
case class Extopren(override val op: Op, override val renoplist: List[NumOp], comment: String) extends Symren {
  override def extoprenp: Boolean = true
  def symrentosymmap: Symmap = Opmap(op, renoplist.map(rop => Isexpr(rop.toInstOp)), comment)
}
