package kiv.simplifier

import kiv.expr.PExpr

trait RewriteFctPExpr { self: PExpr =>
}
