package kiv.expr

/** All variables, free and bound (see AllvarsExpr, AllvarsProg, AllvarsPAp). */
trait AllvarsPExpr { self: PExpr =>
  def allvars: List[Xov]
}
