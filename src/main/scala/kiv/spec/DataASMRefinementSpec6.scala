/*
 * Records a refinement of one data ASM by another as an immutable Spec. The two ASMs, the
 * procedure mapping, the abstraction relation and the optional internal equivalence and crash
 * restriction are stored next to the signature, obligations, theorems, contracts and lemma
 * variants. The signature-related members (parameter and own signature, gens, axioms,
 * declarations, labels) are plain stored fields, so nothing here recomputes them from exportspec
 * or importspec. The only shown way to change the name is setSpecname, which rebuilds the whole
 * record.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

/**
 * A refinement of the data ASM exportspec by the data ASM importspec: the procedure mappings, the
 * abstraction relation, the internal equivalence and the crash restriction (if any).
 */
case class DataASMRefinementSpec6(specname: String,
                                  override val exportspec: DataASMSpec7,
                                  override val importspec: DataASMSpec7,
                                  procmapping: List[ProcOrProgMapping],
                                  override val abstraction: Expr,
                                  internalequivalence: Option[Expr],
                                  crashrestriction: Option[Expr],
                                  override val csignature: Csignature,
                                  override val obligations: List[Theorem],
                                  override val theoremlist: List[Theorem],
                                  override val contracttheoremlist: List[ContractTheorem],
                                  override val lemmavariantlist: List[LemmaVariant],
                                  override val gentheoremlist: List[Theorem],
                                  override val speclist: List[Spec],
                                  override val availablesubmachines_direct: List[Machine],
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
   * Answers true to the data ASM refinement test.
   */
  override def dataasmrefinementspecp: Boolean = true
  /**
   * Returns a copy that differs only in specname; both ASMs, the mapping and all obligations carry
   * over as they are.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
