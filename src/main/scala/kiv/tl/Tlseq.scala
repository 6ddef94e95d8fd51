package kiv.tl

import kiv.expr.Expr

/**
 * The object the temporal logic rules work on: one formula, tlseq_expr, together with the
 * formulas of its context, tlseq_env (a conjunction, true when there are none).
 */
case class Tlseq(tlseq_env: Expr, tlseq_expr: Expr)
