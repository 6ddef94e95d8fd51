package kiv.expr

import kiv.mvmatch.PatExpr
import kiv.simplifier.Csimprule

/** A raw operation instantiated at a type (an instance of its possibly polymorphic type). It
 * stands for itself in patterns as well. */
@SerialVersionUID(123L)
case class InstOp(override val rawop: NumOp, override val typ: Type) extends Expr with PatExpr with ACImatchInstOp {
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
  /** The instantiation of the type variables of the raw operation's type that gives this type. */
  def inst: (List[TyOv], List[Type]) = {
    val m = rawop.typ.mtch_type(typ, Map()).getOrElse(Map()).toList
    (m.map(_._1), m.map(_._2))
  }
  /** None if the type variables of the raw operation are instantiated with distinct type
   * variables, otherwise the first offending type (see Type.distincttypevarsp). */
  def inst_distincttypevarsp: Option[Type] = Type.distincttypevarsp(inst._2)
  /** The identity of the operation (right or left). */
  def has_idp: Option[(NumOp, Csimprule)] = rawop.has_ridp.orElse(rawop.has_lidp)
  /** The right-nested application of this (associative) operation to the arguments; a single
   * argument stands for itself. */
  def mkassocterm(args: List[Expr]): Expr =
    if (args.tail.isEmpty) args.head else Ap(this, List(args.head, mkassocterm(args.tail)))
  /** As mkassocterm for the arguments given in reverse order. */
  def mkrevassocterm(revargs: List[Expr]): Expr = mkassocterm(revargs.reverse)
}
