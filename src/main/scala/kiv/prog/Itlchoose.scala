/*
 * Represents the choose* variant of choice, whose choice takes a step, with a body prog and an
 * alternative prog2.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * choose* of interval temporal logic: the choice takes a step.
 */
case class Itlchoose(override val choosevl: List[Xov], override val simplebxp: Expr, override val prog: PExpr, override val prog2: PExpr) extends AnyChoose {
  override def itlchoosep: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_itlchoose(container, pos, this)
  def typ: Type = prog.typ
  /**
   * Return types come from prog and prog2 only; the bound variables and the test are left out.
   */
  def optreturntype: Option[Type] = parts_optreturntype(List(prog, prog2))
  def chooseop: String = "choose*"
  /**
   * Rebuilds the node as an Itlchoose, so AnyChoose rewrites keep this variant.
   */
  def AnyChoose_noeqcheck(svl: List[Xov], sbxp: Expr, sprog: PExpr, sprog2: PExpr): Prog = Itlchoose(svl, sbxp, sprog, sprog2)
}
