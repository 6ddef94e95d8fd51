/*
 * This is the choose form of AnyChoose. It picks values for choosevl satisfying simplebxp and runs
 * prog, or runs prog2 when none exist.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * choose vl with bxp in prog ifnone prog2.
 */
case class Choose(override val choosevl: List[Xov], override val simplebxp: Expr, override val prog: PExpr, override val prog2: PExpr) extends AnyChoose {
  override def choosep: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_choose(container, pos, this)
  /**
   * The type comes from prog alone, while the return type draws on both prog and prog2.
   */
  def typ: Type = prog.typ
  def optreturntype: Option[Type] = parts_optreturntype(List(prog, prog2))
  def chooseop: String = "choose"
  def AnyChoose_noeqcheck(svl: List[Xov], sbxp: Expr, sprog: PExpr, sprog2: PExpr): Prog = Choose(svl, sbxp, sprog, sprog2)
}
