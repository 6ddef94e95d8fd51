package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.spec.Spec

/** Simplifier commands that do not need a Devinfo. */
object SimplifierCmd {
  /** The base with the simplifier rules that the axioms of the specification give initially. */
  def add_initial_simplifierrules(spec: Spec, base: Lemmabase): Lemmabase = ???
}
