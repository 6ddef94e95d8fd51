package kiv.expr

trait TestsFctPExpr { self: PExpr =>
}
