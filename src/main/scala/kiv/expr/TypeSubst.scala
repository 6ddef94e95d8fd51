package kiv.expr

/** Type substitution on lists of variables and of types, and matching of type lists. */
object TypeSubst {
  /** The variables with their types substituted (the same variable if its type is unchanged). */
  def typesubst_xovlist(xovs: List[Xov], tysubst: Map[TyOv, Type]): List[Xov] =
    xovs.map { x => val ty = x.typ.typesubst(tysubst); if (ty eq x.typ) x else Xov(x.xovsym, ty, x.flexiblep) }

  /** The types with tysubst applied to each. */
  def tysubst_typelist(tys: List[Type], tysubst: Map[TyOv, Type]): List[Type] = tys.map(_.typesubst(tysubst))

  /**
   * Matches the pattern types ptys against ctys pairwise (lists of different length don't
   * match); the matcher as the list of its type variables and the list of their types.
   */
  def typematch_list(ptys: List[Type], ctys: List[Type]): Option[(List[TyOv], List[Type])] =
    if (ptys.length != ctys.length) None
    else Acmatch.match_typelist(ptys, ctys).map(_.toList.unzip)
}
