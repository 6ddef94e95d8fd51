package kiv.expr

trait PrecalltocallPExpr { self: PExpr =>
}
