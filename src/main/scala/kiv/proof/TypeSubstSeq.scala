package kiv.proof

import kiv.expr.{TyOv, Type}

/** Substitution of types for type variables in all formulas of a sequent. */
trait TypeSubstSeq { self: Seq =>
  def typesubst(tysubst: Map[TyOv, Type]): Seq =
    if (tysubst.isEmpty) self else mapFmas(_.typesubst(tysubst))
}
