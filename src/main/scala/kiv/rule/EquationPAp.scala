package kiv.rule

import kiv.expr.PAp

/** Equation functions on pattern applications. */
trait EquationPAp {
  self: PAp =>
}
