/*
 * An annotated program wraps an optional inner program. The label, action and assertions sit
 * around it. Its type and return type come from that inner program, or unit and no return type
 * when it is absent.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * A program with an optional label, an optional action and assertions.
 */
case class Annotated(optlabel: Option[String], optaction: Option[Expr], assertionlist: List[Assertion], override val optProg: Option[PExpr]) extends Prog {
  override def annotatedp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_annotated(container, pos, this)
  def typ: Type = optProg.map(_.typ).getOrElse(GlobalSig.unit_type)
  def optreturntype: Option[Type] = parts_optreturntype(optProg.toList)
  /**
   * The action comes before the inner program here; assertions are never subexpressions.
   */
  override def subpexprs: List[PExpr] = optaction.toList ::: optProg.toList
}
