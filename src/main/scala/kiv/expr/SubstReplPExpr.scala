package kiv.expr

trait SubstReplPExpr { self: PExpr =>
}
