/*
 * Node for return whose type is the type of its value, or unit when it has none; the value is its
 * only part, and the label is not.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * return (with an optional label) and an optional value.
 */
case class ReturnProg(override val returnlabel: Option[String], override val returnexpr: Option[PExpr]) extends Prog {
  override def returnp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_returnprog(container, pos, this)
  def typ: Type = returnexpr.map(_.typ).getOrElse(GlobalSig.unit_type)
  /**
   * The return type is always present and equals the statement's own type.
   */
  def optreturntype: Option[Type] = Some(typ)
  override def subpexprs: List[PExpr] = returnexpr.toList
}
