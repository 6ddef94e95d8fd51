package kiv.expr

/** Substitution of types for type variables in expressions (see TypeSubstPExpr). */
trait TypeSubstExpr extends TypeSubstPExpr { self: Expr =>
  override def typesubst(tysubst: Map[TyOv, Type]): Expr = super.typesubst(tysubst).asInstanceOf[Expr]
  override def tysubst(tysubst: Map[TyOv, Type]): Expr = typesubst(tysubst)
}
