package kiv.expr

/** Type substitution on lists of variables. */
object TypeSubst {
  /** The variables with their types substituted (the same variable if its type is unchanged). */
  def typesubst_xovlist(xovs: List[Xov], tysubst: Map[TyOv, Type]): List[Xov] =
    xovs.map { x => val ty = x.typ.typesubst(tysubst); if (ty eq x.typ) x else Xov(x.xovsym, ty, x.flexiblep) }
}
