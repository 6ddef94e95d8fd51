package kiv.expr

trait DetermPExpr { self: PExpr =>
}
