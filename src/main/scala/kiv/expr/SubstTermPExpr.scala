package kiv.expr

trait SubstTermPExpr { self: PExpr =>
}
