package kiv.expr

trait TypeSubstPExpr { self: PExpr =>
}
