/*
 * Holds each part of a rule specification as a case-class field that overrides the matching Spec
 * accessor, so Spec's shared code reads these fields directly. The class adds just a kind test and
 * renaming.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.Signature

case class RuleSpec5(specname: String,
                     override val speclist: List[Spec],
                     override val availablesubmachines_direct: List[Machine],
                     override val ruleopcommentlist: List[(Op, String)],
                     override val varcommentlist: List[(Xov, String)],
                     override val rulelist: List[Theorem],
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
   * Answers true so that code testing the kind of a Spec treats this one as a rule specification.
   */
  override def rulespecp: Boolean = true
  /**
   * Renames by copying, leaving this instance and all other fields unchanged.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
