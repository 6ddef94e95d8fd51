package kiv.tlrule

import kiv.expr.PExpr

/** Atomic call functions on expressions and programs. */
trait AtomicCallPExpr {
  self: PExpr =>
}
