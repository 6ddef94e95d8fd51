/*
 * Presents the result of a data ASM reduction as a Spec. The object stores only the name, the
 * reduction, the reduced data ASM, its type, options, restated contracts, variable comments and
 * label data. Most other specification contents are not stored but are read from reduceddataasm.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.prog.{Anydeclaration, ContractRestatement}

/**
 * The data ASM reduceddataasm that results from the reductions of reductionspec, with its
 * (reduced) type, the options and the restated contracts.
 */
case class ReducedDataASMSpec(specname: String,
                              reductionspec: DataASMReductionSpec6,
                              override val varcommentlist: List[(Xov, String)],
                              reduceddataasm: DataASMSpec7,
                              dataasmtype: DataASMType,
                              options: List[DataASMReductionOption],
                              contractRestatements: List[ContractRestatement],
                              override val annotations: List[LabelAssertions2],
                              override val labassertions: List[LabelRangedAssertions0],
                              override val speclabels: List[LabelVars1]) extends Spec {
  override def reduceddataasmspecp: Boolean = true
  /**
   * The copy keeps reductionspec and reduceddataasm, so every forwarded member gives the same
   * result as before.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
  /**
   * The reduction specification is the only subspecification, so walks over speclist reach the
   * reduction and not the reduced data ASM.
   */
  override def speclist: List[Spec] = List(reductionspec)
  /**
   * From here on each member forwards to reduceddataasm, so axioms, theorems, declarations,
   * signatures and generation clauses always agree with it; a different reduced ASM needs a new
   * instance.
   */
  override def axiomlist: List[Theorem] = reduceddataasm.axiomlist
  override def freeaxiomlist: List[Theorem] = reduceddataasm.freeaxiomlist
  override def genaxiomlist: List[Theorem] = reduceddataasm.genaxiomlist
  override def theoremlist: List[Theorem] = reduceddataasm.theoremlist
  override def csignature = reduceddataasm.csignature
  override def decllist: List[Anydeclaration] = reduceddataasm.decllist
  override def rawdecllist: List[Anydeclaration] = reduceddataasm.rawdecllist
  override def specparamdecls: List[Anydeclaration] = reduceddataasm.specparamdecls
  override def specdecls: List[Anydeclaration] = reduceddataasm.specdecls
  override def specparamsignature = reduceddataasm.specparamsignature
  override def specparamaxioms = reduceddataasm.specparamaxioms
  override def specsignature = reduceddataasm.specsignature
  override def specgens = reduceddataasm.specgens
  override def specaxioms = reduceddataasm.specaxioms
  /**
   * The reductions are taken from reductionspec, not from the reduced data ASM.
   */
  override def aggregatedASMReductions = reductionspec.aggregatedASMReductions
}
