package kiv.expr

/** Matches a function type, giving its argument types and its result type. */
object Funtype {
  def unapply(ty: Type): Option[(List[Type], Type)] = if (ty.funtypep) Some((ty.typelist, ty.typ)) else None
}
