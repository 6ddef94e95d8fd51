/*
 * Self-typed to PAp, so only a PAp can extend it; it adds no members.
 */
package kiv.latex

import kiv.expr.PAp

trait LatexSequentPAp {
  self: PAp =>
}
