/*
 * Self-typed to PExpr, so only a PExpr can extend it; it adds no members.
 */
package kiv.latex

import kiv.expr.PExpr

trait LatexSequentPExpr {
  self: PExpr =>
}
