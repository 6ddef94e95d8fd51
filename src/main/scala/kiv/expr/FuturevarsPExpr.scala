package kiv.expr

trait FuturevarsPExpr { self: PExpr =>
}
