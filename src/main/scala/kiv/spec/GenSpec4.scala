/*
 * A generic specification: a parameter specification and the used specifications, plus machines,
 * the concrete signature, generation clauses, axioms, theorems, raw and processed declarations and
 * label assertions. It also holds the free axioms and the signatures, generation clauses, axioms
 * and declarations of the parameter and of the whole specification. All fields override Spec
 * members.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

case class GenSpec4(specname: String,
                    override val parameterspec: Spec,
                    override val usedspeclist: List[Spec],
                    override val availablesubmachines_direct: List[Machine],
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
                    override val specparamsignature: Signature,
                    override val specparamaxioms: List[Seq],
                    override val specparamdecls: List[Anydeclaration],
                    override val specsignature: Signature,
                    override val specgens: List[Gen],
                    override val specaxioms: List[Seq],
                    override val specdecls: List[Anydeclaration],
                    override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Marks this Spec as the generic kind for code that only sees a Spec.
   */
  override def genspecp: Boolean = true
  /**
   * Only the name changes; the parameter, the used specifications and all derived contents are
   * kept.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
