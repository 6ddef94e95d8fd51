package kiv.simplifier

import kiv.expr.Expr
import kiv.prog.Procdecl

/** A procedure declaration with its precondition, used to unfold a call. */
case class CsimpDeclaration(override val thecsimppre: Expr, override val thecsimpdecl: Procdecl) extends Csimprule {
  override def csimpdeclarationp = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimpdecl.prep(container, pos, pe)
}
