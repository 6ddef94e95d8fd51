package kiv.tl

import kiv.expr.PAp

/**
 * Mixed into PAp; no member is used yet.
 */
trait HasStepsPAp {
  this: PAp =>
}
