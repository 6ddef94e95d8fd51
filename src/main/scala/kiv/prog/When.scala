package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * when prog: runs prog only if it can run without blocking.
 */
case class When(override val prog: PExpr) extends UnaryProg {
  override def whenp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_when(container, pos, this)
  def typ: Type = prog.typ
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def unaryop: String = "when"
  def UnaryProg_noeqcheck(sprog: PExpr): Prog = When(sprog)
}
