/*
 * Adds no members; its self-type lets it mix only into PAp.
 */
package kiv.dataasm.refinement

import kiv.expr.PAp

trait LinearizePAp {
  self: PAp =>
}
