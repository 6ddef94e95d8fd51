package kiv.expr

import kiv.simplifier.Csimprule

/** A raw operation instantiated at a type (an instance of its possibly polymorphic type). */
@SerialVersionUID(123L)
case class InstOp(override val rawop: NumOp, override val typ: Type) extends Expr with ACImatchInstOp {
  override def instopp: Boolean = true
  override def opp: Boolean = rawop.opp
  override def numintp: Boolean = rawop.numintp
  override def numstringp: Boolean = rawop.numstringp
  override def opsym: Symbol = rawop.opsym
  override def numint: BigInt = rawop.numint
  override def numstring: String = rawop.numstring
  override def prioint: Int = rawop.prioint
  override def optdomain: Option[Expr] = rawop.optdomain
  override def optop: Option[Op] = rawop match { case op: Op => Some(op); case _ => None }
  override def totalopp: Boolean = rawop.opp && rawop.totalopp
  override def partialopp: Boolean = rawop.opp && rawop.partialopp
  override def eqopp: Boolean = rawop.eqopp
  override def iteopp: Boolean = rawop.iteopp
  override def modfunopp: Boolean = rawop.modfunopp
  override def is_commp: Option[Csimprule] = rawop.is_commp
  override def is_assocp: Option[Csimprule] = rawop.is_assocp
  override def has_lidp: Option[(NumOp, Csimprule)] = rawop.has_lidp
  override def has_ridp: Option[(NumOp, Csimprule)] = rawop.has_ridp
}
