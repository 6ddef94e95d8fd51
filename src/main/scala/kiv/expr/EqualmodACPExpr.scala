package kiv.expr

trait EqualmodACPExpr { self: PExpr =>
}
