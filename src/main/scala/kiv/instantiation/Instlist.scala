package kiv.instantiation

import kiv.expr.{AllvarsInstlist, Expr, TyOv, Type, Xov}

/** An instantiation: terms for variables (subst) and types for type variables (tysubst). */
@SerialVersionUID(123L)
case class Instlist(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]) extends AllvarsInstlist {
  /** The term substitution as a substitution list (the type substitution is dropped). */
  /** The variables instantiated. */
  def instvarlist: List[Xov] = kiv.expr.Inst.dom(subst)
  def to_substlist: Substlist = { val (vs, ts) = subst.toList.unzip; Substlist(vs, ts) }
}
