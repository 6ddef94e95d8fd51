package kiv.expr

trait InstPExpr { self: PExpr =>
}
