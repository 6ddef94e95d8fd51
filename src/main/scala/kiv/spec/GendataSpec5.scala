/*
 * A generic data specification built from data sort definitions over a parameter and used
 * specifications. It stores variables, size functions and less predicates each with a comment, the
 * generated axioms, and the signatures, generation clauses, axioms, declarations, labels and
 * annotations of the parameter and of the whole specification, all as overrides of Spec members.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.Signature

case class GendataSpec5(specname: String,
                        override val parameterspec: Spec,
                        override val usedspeclist: List[Spec],
                        override val availablesubmachines_direct: List[Machine],
                        override val datasortdeflist: List[Datasortdef],
                        override val varcommentlist: List[(Xov, String)],
                        override val sizefctcommentlist: List[(Op, String)],
                        override val lessprdcommentlist: List[(Op, String)],
                        override val speccomment: String,
                        override val genaxiomlist: List[Theorem],
                        override val specparamsignature: Signature,
                        override val specparamaxioms: List[Seq],
                        override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature,
                        override val specgens: List[Gen],
                        override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration],
                        override val speclabels: List[LabelVars1],
                        override val annotations: List[LabelAssertions2]) extends Spec {
  /**
   * Marks this Spec as the data specification kind.
   */
  override def gendataspecp: Boolean = true
  /**
   * Only the name changes; the data sort definitions and the axioms made from them are kept, not
   * made again.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
