package kiv.instantiation

import kiv.expr.PExpr

/** Basic functions of the search for instances on expressions and programs. */
trait FindInstsBasicPExpr { self: PExpr =>
}
