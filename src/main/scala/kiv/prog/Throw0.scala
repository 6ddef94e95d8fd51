package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * throw op: raises the exception op; the statement has type ty as it never returns.
 */
case class Throw0(op: Op, ty: Type) extends Prog {
  override def throwp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_throw0(container, pos, this)
  def typ: Type = ty
  def optreturntype: Option[Type] = None
  override def subpexprs: List[PExpr] = Nil
}
