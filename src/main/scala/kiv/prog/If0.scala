package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Conditional if bxp then prog1 else prog2; the else branch is optional.
 */
case class If0(override val bxp: PExpr, override val prog1: PExpr, override val optprog2: Option[PExpr]) extends AnyIf {
  override def ifp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_if0(container, pos, this)
  def typ: Type = prog1.typ
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def AnyIf_noeqcheck(sbxp: PExpr, sprog1: PExpr, soptprog2: Option[PExpr]): Prog = If0(sbxp, sprog1, soptprog2)
}
