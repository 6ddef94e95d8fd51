package kiv.expr

/** Matches a sort (a type constructor without arguments), giving its type constructor. */
object Sorttype {
  def unapply(ty: Type): Option[TyCo] = if (ty.sortp) Some(ty.tyco) else None
}
