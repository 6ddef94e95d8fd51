/*
 * Self-typed trait on PAp that declares no members.
 */
package kiv.spec

import kiv.expr.PAp

trait ApplyMappingPAp {
  self: PAp =>
}
