/*
 * Represents a loop that repeats its body a counted number of times, typed as unit.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * loop prog times cxp: runs prog cxp times.
 */
case class Loop(override val prog: PExpr, override val cxp: Expr) extends Prog {
  override def loopp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_loop(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  /**
   * Only the body is unified for the return type; cxp is listed in subpexprs but left out here.
   */
  def optreturntype: Option[Type] = parts_optreturntype(List(prog))
  override def subpexprs: List[PExpr] = List(prog, cxp)
}
