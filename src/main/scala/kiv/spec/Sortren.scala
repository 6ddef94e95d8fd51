package kiv.spec

import kiv.expr.Type
import kiv.signature.GlobalSig

case class Sortren(override val sort: Type, override val rensort: Type, comment: String) extends Symren {
  override def sortrenp: Boolean = true
  def symrentosymmap: Symmap = Sortmap(sort, List(rensort), GlobalSig.true_op, GlobalSig.true_op, comment)
}
