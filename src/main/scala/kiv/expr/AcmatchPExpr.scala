package kiv.expr

trait AcmatchPExpr { self: PExpr =>
}
