package kiv.dataasm

import kiv.expr.Xov
import kiv.parser.Machine
import kiv.prog.OpdeclsWithAssertions
import kiv.spec.{DataASMRenamingSpec, DataASMSpec7, LabelRangedAssertions0, Morphism, Spec, Theorem, Varren}

/** The renaming of data ASMs. */
object Renaming {

  /**
   * The specification specname of the data ASM dataasm (of basespec) with its state renamed by
   * varrens and the ASMs (itself and its submachines) renamed by nameRenaming.
   */
  def mkdataasmrenamingspec(specname: String, basespec: Spec, dataasm: DataASMSpec7, varrens: List[Varren],
                            nameRenaming: Map[Symbol, Symbol]): Spec =
    DataASMRenamingSpec(specname, basespec, dataasm, renameDataASM(dataasm, varrens, nameRenaming), varrens, nameRenaming)

  /** The data ASM with its state variables renamed by varrens and the ASM names by nameRenaming. */
  def renameDataASM(dataasm: DataASMSpec7, varrens: List[Varren], nameRenaming: Map[Symbol, Symbol]): DataASMSpec7 = {
    // (mkmorphism admits no variable renamings)
    val morphism = Morphism(varrens)
    def xov(x: Xov): Xov = x.ap_morphism_xov(morphism)
    def name(n: Symbol): Symbol = nameRenaming.getOrElse(n, n)
    def machine(m0: Machine): Machine = {
      val m = m0.apply_morphism(morphism)
      new Machine(name(m.name), m.decllist, m.threadid, m.crash, m.dataasmtype, m.state, m.localstate, m.ghoststate, m.options,
        m.availablesubmachines.map(machine), m.usedsubmachines.map(name))
    }
    def theorem(t: Theorem): Theorem = t.copy(theoremseq = t.theoremseq.apply_morphism(morphism))
    def assertions(la: LabelRangedAssertions0): LabelRangedAssertions0 = la.copy(assertions = la.assertions.map(_.ap_morphism(morphism)))
    // the new variables enter the signature in place of the renamed ones
    val sigvars = (dataasm.specsignature.varlist.map(xov) ++ varrens.map(_.renvar)).distinct
    val csig = dataasm.csignature
    dataasm.copy(name = name(dataasm.name),
      availablesubmachines_direct = dataasm.availablesubmachines_direct.map(machine),
      usedsubmachines = dataasm.usedsubmachines.map(name),
      csignature = csig.copy(varcommentlist = csig.varcommentlist.map { case (x, c) => (xov(x), c) }),
      axiomlist = dataasm.axiomlist.map(theorem), theoremlist = dataasm.theoremlist.map(theorem),
      options = dataasm.options.map(_.apply_morphism(morphism)), threadid = dataasm.threadid.map(xov),
      state = dataasm.state.map(xov), localstate = dataasm.localstate.map(xov), ghoststate = dataasm.ghoststate.map(xov),
      dataasmtype = dataasm.dataasmtype.apply_morphism(morphism), crash = dataasm.crash.apply_morphism(morphism),
      rawdeclswithassertionslist = dataasm.rawdeclswithassertionslist.map(g =>
        OpdeclsWithAssertions(g.opdeclarationlist.map(_.apply_morphism(morphism)), g.labassertions.map(assertions))),
      decllist = dataasm.decllist.map(_.ap_morphism(morphism)),
      specsignature = dataasm.specsignature.replvars(sigvars),
      specaxioms = dataasm.specaxioms.map(_.apply_morphism(morphism)),
      specdecls = dataasm.specdecls.map(_.ap_morphism(morphism)))
  }
}
