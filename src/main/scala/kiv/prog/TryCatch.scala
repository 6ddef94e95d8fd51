/*
 * Models a try-catch program whose value type is its body's type, with handlers attached.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * try prog catch handlers.
 */
case class TryCatch(override val prog: PExpr, override val handlers: List[ExceptionHandler]) extends Prog {
  override def trycatchp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_trycatch(container, pos, this)
  def typ: Type = prog.typ
  /**
   * The optional return type is computed by parts_optreturntype over the body and each handler's
   * program.
   */
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  override def subpexprs: List[PExpr] = prog :: handlers.map(_.prog)
}
