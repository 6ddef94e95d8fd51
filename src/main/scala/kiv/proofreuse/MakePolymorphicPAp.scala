/*
 * Mixin trait with no members; its self-type lets it be mixed only into PAp.
 */
package kiv.proofreuse

import kiv.expr.PAp

trait MakePolymorphicPAp {
  self: PAp =>
}
