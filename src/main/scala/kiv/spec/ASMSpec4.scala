/*
 * Holds an ASM specification as a plain case class: its procedure and rule procedure, the input
 * and state variables, the initial and final predicates, the raw and processed declarations with
 * their annotations, and the signature, generation clauses, axioms and declarations it exposes as
 * a Spec.
 */
package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, Proc}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

/**
 * All fields except specname override members of Spec, so code holding a Spec reads these stored
 * values as given.
 */
case class ASMSpec4(specname: String,
                    override val asmproc: Proc,
                    override val speclist: List[Spec],
                    override val availablesubmachines_direct: List[Machine],
                    override val csignature: Csignature,
                    override val inputvarlist: List[Xov],
                    override val state: List[Xov],
                    override val initpred: Expr,
                    override val finalpred: Expr,
                    override val asmruleproc: Proc,
                    override val rawdecllist: List[Anydeclaration],
                    override val decllist: List[Anydeclaration],
                    override val annotations: List[LabelAssertions2],
                    override val labassertions: List[LabelRangedAssertions0],
                    override val speccomment: String,
                    override val specparamsignature: Signature,
                    override val specparamaxioms: List[Seq],
                    override val specparamdecls: List[Anydeclaration],
                    override val specsignature: Signature,
                    override val specgens: List[Gen],
                    override val specaxioms: List[Seq],
                    override val specdecls: List[Anydeclaration],
                    override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Marks this case as an ASM specification for code that tests a Spec.
   */
  override def asmspecp: Boolean = true
  /**
   * copy changes only the name and keeps every other field.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
