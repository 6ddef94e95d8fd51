package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Interleaved parallel composition of two labelled programs; fair and precedence say which
 * side may step next.
 */
case class IntPar(override val lbl1: Expr, override val prog1: PExpr, override val lbl2: Expr, override val prog2: PExpr, fair: Boolean, precedence: IntParPrecedence) extends Prog {
  override def intparp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_intpar(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = parts_optreturntype(List(prog1, prog2))
  override def subpexprs: List[PExpr] = List(lbl1, prog1, lbl2, prog2)
  override def intparp(f: Boolean, p: IntParPrecedence): Boolean = fair == f && precedence == p
}
