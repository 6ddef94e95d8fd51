package kiv.expr

trait FunctPExpr { self: PExpr =>
}
