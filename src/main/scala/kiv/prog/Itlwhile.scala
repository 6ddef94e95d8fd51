package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Loop while* of interval temporal logic: evaluating the test takes a step.
 */
case class Itlwhile(override val bxp: PExpr, override val prog: PExpr) extends AnyWhile {
  override def itlwhilep: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_itlwhile(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def AnyWhile_noeqcheck(sbxp: PExpr, sprog: PExpr): Prog = Itlwhile(sbxp, sprog)
}
