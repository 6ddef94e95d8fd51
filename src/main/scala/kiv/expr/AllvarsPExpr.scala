package kiv.expr

trait AllvarsPExpr { self: PExpr =>
}
