package kiv.expr

/** Equality modulo AC of expressions (see EqualmodACPExpr). */
trait EqualmodACExpr extends EqualmodACPExpr { self: Expr =>
}
