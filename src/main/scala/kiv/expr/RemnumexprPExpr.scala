package kiv.expr

trait RemnumexprPExpr { self: PExpr =>
}
