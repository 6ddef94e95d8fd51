package kiv.util

import kiv.expr.PExpr

/**
 * Context rewriting on programs and expressions (mixed into PExpr).
 */
trait ContextRewritePExpr { self: PExpr =>
}
