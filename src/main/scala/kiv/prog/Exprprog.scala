package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * A formula used as a program: one step that satisfies fma.
 */
case class Exprprog(override val fma: Expr) extends Prog {
  override def exprprogp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_exprprog(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = None
  override def subpexprs: List[PExpr] = List(fma)
}
