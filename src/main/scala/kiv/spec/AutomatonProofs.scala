/*
 * Pairs basespec with the theorems proved about it.
 */
package kiv.spec

import kiv.prog.Anydeclaration

/** The theorems proved about the automaton specification basespec. */
case class AutomatonProofs(specname: String, basespec: Spec, override val theoremlist: List[Theorem]) extends Spec {
  /**
   * Marks this case for code that tests a Spec.
   */
  override def automatonproofsp: Boolean = true
  def setSpecname(name: String): Spec = copy(specname = name)
  /**
   * basespec is its only subspecification.
   */
  override def speclist: List[Spec] = List(basespec)
  /**
   * This and the following members read basespec on each call, so the signature, axioms,
   * declarations, labels and annotations are those of basespec, not copies.
   */
  override def specparamdecls: List[Anydeclaration] = basespec.specparamdecls
  override def specdecls: List[Anydeclaration] = basespec.specdecls
  override def specparamsignature = basespec.specparamsignature
  override def specparamaxioms = basespec.specparamaxioms
  override def specsignature = basespec.specsignature
  override def specgens = basespec.specgens
  override def specaxioms = basespec.specaxioms
  override def speclabels = basespec.speclabels
  override def annotations = basespec.annotations
}
