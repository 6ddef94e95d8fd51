package kiv.spec

import kiv.expr.Expr
import kiv.util.KivType

/** The termination criterion of a concurrent data ASM. */
abstract class TerminationCriterion extends KivType {
  def lockFreep: Boolean = false
  def apply_morphism(morphism: Morphism): TerminationCriterion = this
}
