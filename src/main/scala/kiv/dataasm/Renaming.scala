package kiv.dataasm

import kiv.expr.Xov
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, Opdeclaration0, OpdeclsWithAssertions, Procdecl}
import kiv.spec.{DataASMRenamingSpec, DataASMSpec7, LabelRangedAssertions0, Morphism, Procren, Spec, Theorem, Varren}

/** The renaming of data ASMs. */
object Renaming {

  /**
   * The specification specname of the data ASM dataasm (of basespec) with its state renamed by
   * varrens and the ASMs (itself and its submachines) renamed by nameRenaming.
   */
  def mkdataasmrenamingspec(specname: String, basespec: Spec, dataasm: DataASMSpec7, varrens: List[Varren],
                            nameRenaming: Map[Symbol, Symbol]): Spec =
    DataASMRenamingSpec(specname, basespec, dataasm, renameDataASM(dataasm, varrens, nameRenaming), varrens, nameRenaming)

  /** The data ASM with its state variables renamed by varrens and the ASM names (with their operations) by nameRenaming. */
  def renameDataASM(dataasm: DataASMSpec7, varrens: List[Varren], nameRenaming: Map[Symbol, Symbol]): DataASMSpec7 = {
    // the operations "Q_p#" of a renamed ASM Q are renamed with it
    def machines(m: Machine): List[Machine] = m :: m.availablesubmachines.flatMap(machines)
    val procrens = (Machine(dataasm) :: dataasm.availablesubmachines_direct).flatMap(machines).flatMap { m =>
      nameRenaming.get(m.name).toList.flatMap(newname => m.decllist.map(_.declprocdecl.proc)
        .filter(_.procsym.name.startsWith(m.name.name + "_"))
        .map(p => Procren(p, kiv.prog.ProcPdlConstrs.mkcachedproc(Symbol(newname.name + p.procsym.name.substring(m.name.name.length)),
          p.proctype, p.determp), "")))
    }.distinct
    // (mkmorphism admits no variable renamings)
    val morphism = Morphism(varrens ++ procrens)
    def xov(x: Xov): Xov = x.ap_morphism_xov(morphism)
    def name(n: Symbol): Symbol = nameRenaming.getOrElse(n, n)
    // the operations use the state as global variables, which the procedure declarations of
    // Procdecl.apply_morphism (made with mkprocdecl) do not admit
    def decl(d: Opdeclaration0): Opdeclaration0 = {
      val pd = d.declprocdecl
      d.copy(declprocdecl = Procdecl(pd.proc.ap_morphism(morphism), pd.fpl.ap_morphism(morphism), pd.prog.ap_morphism(morphism)),
        contract = d.contract.map(_.ap_morphism(morphism)))
    }
    def anydecl(d: Anydeclaration): Anydeclaration = d match {
      case od: Opdeclaration0 => decl(od)
      case _ => d.ap_morphism(morphism)
    }
    def machine(m: Machine): Machine =
      new Machine(name(m.name), m.decllist.map(decl), m.threadid.map(xov), m.crash.apply_morphism(morphism),
        m.dataasmtype.apply_morphism(morphism), m.state.map(xov), m.localstate.map(xov), m.ghoststate.map(xov),
        m.options.map(_.apply_morphism(morphism)), m.availablesubmachines.map(machine), m.usedsubmachines.map(name))
    def theorem(t: Theorem): Theorem = t.copy(theoremseq = t.theoremseq.apply_morphism(morphism))
    def assertions(la: LabelRangedAssertions0): LabelRangedAssertions0 = la.copy(assertions = la.assertions.map(_.ap_morphism(morphism)))
    // the new variables enter the signature in place of the renamed ones
    val sigvars = (dataasm.specsignature.varlist.map(xov) ++ varrens.map(_.renvar)).distinct
    val csig = dataasm.csignature
    dataasm.copy(name = name(dataasm.name),
      availablesubmachines_direct = dataasm.availablesubmachines_direct.map(machine),
      usedsubmachines = dataasm.usedsubmachines.map(name),
      csignature = csig.copy(varcommentlist = csig.varcommentlist.map { case (x, c) => (xov(x), c) },
        proccommentlist = csig.proccommentlist.map { case (p, c) => (p.ap_morphism(morphism), c) }),
      axiomlist = dataasm.axiomlist.map(theorem), theoremlist = dataasm.theoremlist.map(theorem),
      obligations = dataasm.obligations.map(theorem), genaxiomlist = dataasm.genaxiomlist.map(theorem),
      gentheoremlist = dataasm.gentheoremlist.map(theorem),
      derivedtheoremlist = dataasm.derivedtheoremlist.map(d => d.copy(theorem = theorem(d.theorem))),
      options = dataasm.options.map(_.apply_morphism(morphism)), threadid = dataasm.threadid.map(xov),
      state = dataasm.state.map(xov), localstate = dataasm.localstate.map(xov), ghoststate = dataasm.ghoststate.map(xov),
      dataasmtype = dataasm.dataasmtype.apply_morphism(morphism), crash = dataasm.crash.apply_morphism(morphism),
      rawdeclswithassertionslist = dataasm.rawdeclswithassertionslist.map(g =>
        OpdeclsWithAssertions(g.opdeclarationlist.map(decl), g.labassertions.map(assertions))),
      decllist = dataasm.decllist.map(anydecl),
      specsignature = dataasm.specsignature.copy(proclist = dataasm.specsignature.proclist.map(_.ap_morphism(morphism))).replvars(sigvars),
      specaxioms = dataasm.specaxioms.map(_.apply_morphism(morphism)),
      specdecls = dataasm.specdecls.map(anydecl))
  }
}
