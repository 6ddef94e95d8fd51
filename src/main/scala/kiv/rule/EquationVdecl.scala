package kiv.rule

import kiv.prog.Vdecl

/** Equation functions on variable declarations. */
trait EquationVdecl {
  self: Vdecl =>
}
