package kiv.expr

trait FormulaFctPExpr { self: PExpr =>
}
