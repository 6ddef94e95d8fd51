package kiv.spec

import kiv.expr.{TyOv, Type}
import kiv.signature.GlobalSig

/** Renames the (polymorphic) sort sort, with its type variables typevars, to the type rentype. */
case class Sortren(override val sort: Type, override val rentype: Type, comment: String) extends Symren {
  override def sortrenp: Boolean = true
  def polysort: Type = sort
  def typevars: List[TyOv] = sort.typeargs.asInstanceOf[List[TyOv]]
  def symrentosymmap: Symmap = Sortmap(sort, List(rentype), GlobalSig.true_op, GlobalSig.true_op, comment)
}
