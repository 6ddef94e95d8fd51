package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Runs body and assigns the value it returns to the optional variable.
 */
case class ReturnAsg(override val optXov: Option[Xov], override val body: PExpr) extends Prog {
  override def returnasgp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_returnasg(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = None
  override def subpexprs: List[PExpr] = optXov.toList ::: List(body)
}
