package kiv.spec

import kiv.expr.Op
import kiv.lemmabase.{Lemmabase, Speclemmabase}

trait SplitspecSpec {
  self: Spec =>

  /**
   * The specification split into its parts (see Swai) with the recursive definitions that its
   * axioms give (in the unit specname with its base and the bases of the subspecifications;
   * withsubsp: also for the subspecifications).
   */
  def splitspec(specname: String, base: Lemmabase, subbases: List[Speclemmabase], withsubsp: Boolean): List[Swai] = ???

  /** the recursively defined operations of the specification's own axioms with their recursion position */
  def splitspec0: List[(Op, Int)] = ???
}
