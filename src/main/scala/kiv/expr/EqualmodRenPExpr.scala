package kiv.expr

trait EqualmodRenPExpr { self: PExpr =>
}
