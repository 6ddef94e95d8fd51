package kiv.prog

import kiv.expr._
import kiv.spec.ApplyMorphismAssertion
import kiv.util.KivType

/**
 * An assertion of an annotated program; scope says for which proofs or specifications it holds.
 */
abstract class Assertion extends KivType with AllvarsAssertion with ApplyMorphismAssertion with ApplyMappingAssertion with InstAssertion {
  def scope: AssertionScope
  def anycutassertp: Boolean = false
  def assumeassertp: Boolean = false
  def establishassertp: Boolean = false
  /** The formula of a cut assertion. */
  def cutfma: Expr = throw kiv.util.Typeerror(List(simpleClassName + ".cutfma undefined"))
}
