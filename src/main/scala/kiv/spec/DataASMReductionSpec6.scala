/*
 * A reduction specification stores only what it adds: variables, inline calls, reductions,
 * options, obligations and labels. The whole signature, the gens, the axioms and the declarations
 * are forwarded to basespec, which is also its only subspecification. Reductions build up along a
 * chain, with each layer appending its own after those of its base.
 */
package kiv.spec

import kiv.dataasm.Reduction
import kiv.expr.Xov
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, Proc}

/**
 * The reductions of the data ASM dataasm (of the specification basespec): the variables it adds,
 * the calls to inline, the reductions and the options. Its proof obligations justify them.
 */
case class DataASMReductionSpec6(specname: String,
                                 basespec: Spec,
                                 override val availablesubmachines_direct: List[Machine],
                                 override val varcommentlist: List[(Xov, String)],
                                 dataasm: DataASMSpec7,
                                 inlinecalls: List[Proc],
                                 reductions: List[Reduction],
                                 options: List[DataASMReductionOption],
                                 override val obligations: List[Theorem],
                                 override val annotations: List[LabelAssertions2],
                                 override val labassertions: List[LabelRangedAssertions0],
                                 override val speclabels: List[LabelVars1]) extends Spec {
  override def dataasmreductionspecp: Boolean = true
  def setSpecname(name: String): Spec = copy(specname = name)
  /**
   * basespec is the single subspecification, and dataasm is not listed here.
   */
  override def speclist: List[Spec] = List(basespec)
  override def specparamdecls: List[Anydeclaration] = basespec.specparamdecls
  /**
   * The parameter and own declarations, signature, gens and axioms all come unchanged from
   * basespec, not from dataasm.
   */
  override def specdecls: List[Anydeclaration] = basespec.specdecls
  override def specparamsignature = basespec.specparamsignature
  override def specparamaxioms = basespec.specparamaxioms
  override def specsignature = basespec.specsignature
  override def specgens = basespec.specgens
  override def specaxioms = basespec.specaxioms
  /**
   * The base's reductions come first: a base holding r1 under local reductions r2 gives r1
   * followed by r2.
   */
  override def aggregatedASMReductions: List[Reduction] = basespec.aggregatedASMReductions ++ reductions
}
