package kiv.expr

/** An expression with a name, e.g. a named invariant. */
case class NamedExpr(name: String, expr: Expr)
