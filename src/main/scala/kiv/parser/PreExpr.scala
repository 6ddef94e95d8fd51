package kiv.parser

import kiv.expr.Expr

/**
 * A located parse tree of an expression. resexpr links it to the expression that type inference
 * (or the printer) made of it.
 */
abstract class PreExpr extends PrePExpr {
  var resexpr: Expr = null
}
