package kiv.expr

trait DLTLprogpPExpr { self: PExpr =>
}
