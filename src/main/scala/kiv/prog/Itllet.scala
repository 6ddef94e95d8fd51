package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Local variables let* of interval temporal logic: the declaration takes a step.
 */
case class Itllet(override val vdl: List[Vdecl], override val prog: PExpr) extends AnyLet {
  override def itlletp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_itllet(container, pos, this)
  def typ: Type = prog.typ
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def AnyLet_noeqcheck(svdl: List[Vdecl], sprog: PExpr): Prog = Itllet(svdl, sprog)
}
