package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * forall vl with bxp do prog: runs prog for all values of vl that satisfy bxp in parallel.
 * optrgfair is None for the interleaving forall and Some(fair) for the rely-guarantee forall.
 */
case class Forall(override val forallvl: List[Xov], override val simplebxp: Expr, override val prog: PExpr, override val optrgfair: Option[Boolean]) extends Prog {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_forall(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = parts_optreturntype(List(prog))
  override def subpexprs: List[PExpr] = forallvl ::: List(simplebxp, prog)
  override def forallp(rgf: Option[Boolean]): Boolean = rgf == optrgfair
  override def ilvforallp: Boolean = optrgfair.isEmpty
}
