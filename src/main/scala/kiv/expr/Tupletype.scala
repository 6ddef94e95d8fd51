package kiv.expr

/** Matches a tuple type, giving its component types. */
object Tupletype {
  def unapply(ty: Type): Option[List[Type]] = if (ty.tupletypep) Some(ty.typeargs) else None
}
