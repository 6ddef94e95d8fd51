/*
 * An instance of a parameterized specification under a mapping from its parameter specifications
 * to actual specifications. It stores the proof obligations of the instance in groups:
 * termination, existence, congruence, uniform, declaration and Noetherian predicate conditions as
 * theorems, and export conditions as plain sequents without names. It also holds the signatures,
 * generation clauses, axioms, declarations, labels and annotations of the parameter and of the
 * whole specification.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.Signature

case class InstantiatedSpec5(specname: String,
                             override val parameterspeclist: List[Spec],
                             override val parameterizedspec: Spec,
                             override val actualspeclist: List[Spec],
                             override val availablesubmachines_direct: List[Machine],
                             override val mapping: Mapping,
                             override val speccomment: String,
                             override val specparamsignature: Signature,
                             override val specparamaxioms: List[Seq],
                             override val specparamdecls: List[Anydeclaration],
                             override val termination_conditions: List[Theorem],
                             override val existence_conditions: List[Theorem],
                             override val congruence_conditions: List[Theorem],
                             override val uniform_conditions: List[Theorem],
                             export_conditions: List[kiv.proof.Seq],
                             override val decl_conditions: List[Theorem],
                             override val noethpred_conditions: List[Theorem],
                             override val specsignature: Signature,
                             override val specgens: List[Gen],
                             override val specaxioms: List[Seq],
                             override val specdecls: List[Anydeclaration],
                             override val speclabels: List[LabelVars1],
                             override val annotations: List[LabelAssertions2]) extends Spec {
  /**
   * Marks this Spec as an instantiated specification.
   */
  override def instantiatedspecp: Boolean = true
  /**
   * Only the name changes; the mapping and every list of conditions are kept as they are.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
