/*
 * Holds a basic specification and derives its Spec view from its own declared parts. It has no
 * parameters, and its signature, generation clauses and axioms are computed from csignature,
 * cgenlist, axiomlist and freeaxiomlist on each call.
 */
package kiv.spec

import kiv.prog.Anydeclaration
import kiv.signature.Csignature

/**
 * Only the overridden fields are read as Spec members.
 */
case class BasicSpec3(specname: String,
                      override val csignature: Csignature,
                      override val cgenlist: List[Cgen],
                      override val axiomlist: List[Theorem],
                      override val theoremlist: List[Theorem],
                      override val rawdecllist: List[Anydeclaration],
                      override val decllist: List[Anydeclaration],
                      override val annotations: List[LabelAssertions2],
                      override val labassertions: List[LabelRangedAssertions0],
                      override val speccomment: String,
                      override val freeaxiomlist: List[Theorem],
                      override val speclabels: List[LabelVars1]) extends Spec {
  override def basicspecp: Boolean = true
  def setSpecname(name: String): Spec = copy(specname = name)
  /**
   * A basic specification has no parameter part, so the parameter declarations, signature and
   * axioms are empty.
   */
  override def specparamdecls: List[Anydeclaration] = Nil
  /**
   * It exposes the processed decllist, not rawdecllist.
   */
  override def specdecls: List[Anydeclaration] = decllist
  override def specparamsignature: kiv.signature.Signature = kiv.signature.Signature.empty_signature
  override def specparamaxioms: List[kiv.proof.Seq] = Nil
  override def specsignature: kiv.signature.Signature = csignature.csigtosig
  /**
   * Each Cgen gives only its gen; the name and comment are dropped.
   */
  override def specgens: List[Gen] = cgenlist.map(_.gen)
  /**
   * The declared axioms come before the free axioms, each in order, so two axioms and one free
   * axiom give three sequents with the free one last; theoremlist is not included.
   */
  override def specaxioms: List[kiv.proof.Seq] = (axiomlist ::: freeaxiomlist).map(_.theoremseq)
}
