package kiv.expr

trait LegalpPExpr { self: PExpr =>
}
