package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * atomic bxp prog: waits until bxp holds, then runs prog in one step.
 */
case class Atomic(override val movertype: AtomicMoverType, override val simplebxp: Expr, override val prog: PExpr) extends Prog {
  override def atomicp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_atomic(container, pos, this)
  def typ: Type = prog.typ
  def optreturntype: Option[Type] = parts_optreturntype(List(prog))
  override def subpexprs: List[PExpr] = List(simplebxp, prog)
}
