/*
 * A renamed data ASM as a Spec whose single subspecification is basespec. The axiom, theorem,
 * signature, declaration, annotation and label members shown are all forwarded to renamedASM.
 * originalASM, stateRenaming and asmNameRenaming are only stored, and none of the members shown
 * reads them.
 */
package kiv.spec

import kiv.prog.Anydeclaration

/**
 * The data ASM renamedASM: originalASM (of the specification basespec) with its state renamed by
 * stateRenaming and the ASMs renamed by asmNameRenaming.
 */
case class DataASMRenamingSpec(specname: String,
                               basespec: Spec,
                               originalASM: DataASMSpec7,
                               renamedASM: DataASMSpec7,
                               stateRenaming: List[Varren],
                               asmNameRenaming: Map[Symbol, Symbol]) extends Spec {
  override def dataasmrenamingspecp: Boolean = true
  def setSpecname(name: String): Spec = copy(specname = name)
  /**
   * Only basespec is listed; neither originalASM nor renamedASM appears as a subspecification.
   */
  override def speclist: List[Spec] = List(basespec)
  override def axiomlist: List[Theorem] = renamedASM.axiomlist
  override def freeaxiomlist: List[Theorem] = renamedASM.freeaxiomlist
  override def genaxiomlist: List[Theorem] = renamedASM.genaxiomlist
  override def theoremlist: List[Theorem] = renamedASM.theoremlist
  override def csignature = renamedASM.csignature
  override def decllist: List[Anydeclaration] = renamedASM.decllist
  override def rawdecllist: List[Anydeclaration] = renamedASM.rawdecllist
  override def annotations = renamedASM.annotations
  override def speclabels = renamedASM.speclabels
  /**
   * The parameter and own declarations, signature, gens and axioms come from renamedASM rather
   * than from basespec.
   */
  override def specparamdecls: List[Anydeclaration] = renamedASM.specparamdecls
  override def specdecls: List[Anydeclaration] = renamedASM.specdecls
  override def specparamsignature = renamedASM.specparamsignature
  override def specparamaxioms = renamedASM.specparamaxioms
  override def specsignature = renamedASM.specsignature
  override def specgens = renamedASM.specgens
  override def specaxioms = renamedASM.specaxioms
}
