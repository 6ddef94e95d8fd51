/*
 * Await blocks on a simple expression. It has unit type and no return type, and its only
 * subexpression is that condition.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * await bxp: blocks until bxp holds.
 */
case class Await(override val simplebxp: Expr) extends Prog {
  override def awaitp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_await(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = None
  override def subpexprs: List[PExpr] = List(simplebxp)
}
