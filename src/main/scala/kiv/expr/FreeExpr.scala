package kiv.expr

/** Free variables of expressions (see FreePExpr). */
trait FreeExpr extends FreePExpr { self: Expr =>
}
