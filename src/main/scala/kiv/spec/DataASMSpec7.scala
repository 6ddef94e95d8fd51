package kiv.spec

import kiv.expr.Xov
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, InitializationOperation, Opdeclaration0, OpdeclsWithAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.util.Typeerror
import kiv.util.ScalaExtensions._

/**
 * A data ASM specification: the ASM `name` with its subspecifications and the submachines it
 * uses, its options, thread id, state (global, local, ghost), its type, crash specification and
 * its operation declarations (grouped with the label assertions of each group).
 */
case class DataASMSpec7(specname: String,
                        name: Symbol,
                        override val speclist: List[Spec],
                        override val availablesubmachines_direct: List[Machine],
                        usedsubmachines: List[Symbol],
                        override val csignature: Csignature,
                        override val axiomlist: List[Theorem],
                        override val theoremlist: List[Theorem],
                        options: List[DataASMOption],
                        threadid: Option[Xov],
                        override val state: List[Xov],
                        localstate: List[Xov],
                        ghoststate: List[Xov],
                        dataasmtype: DataASMType,
                        crash: CrashSpecification,
                        rawdeclswithassertionslist: List[OpdeclsWithAssertions],
                        override val decllist: List[Anydeclaration],
                        override val annotations: List[LabelAssertions2],
                        override val speccomment: String,
                        override val obligations: List[Theorem],
                        override val freeaxiomlist: List[Theorem],
                        override val genaxiomlist: List[Theorem],
                        override val gentheoremlist: List[Theorem],
                        override val lemmavariantlist: List[LemmaVariant],
                        override val contracttheoremlist: List[ContractTheorem],
                        override val derivedtheoremlist: List[DerivedTheorem],
                        override val specparamsignature: Signature,
                        override val specparamaxioms: List[Seq],
                        override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature,
                        override val specgens: List[Gen],
                        override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration],
                        override val speclabels: List[LabelVars1]) extends Spec {
  override def dataasmspecp: Boolean = true
  def setSpecname(name: String): Spec = copy(specname = name)

  /** the operation declarations as declared (before the labelled annotations are extracted) */
  override def rawdecllist: List[Anydeclaration] = rawdeclswithassertionslist.flatMap(_.opdeclarationlist)
  override def labassertions: List[LabelRangedAssertions0] = rawdeclswithassertionslist.flatMap(_.labassertions)

  /** the initialization procedure (the declaration of type InitializationOperation) */
  def initproc: ProcRestricted =
    rawdecllist.filterType[Opdeclaration0].find(_.decltype.isInstanceOf[InitializationOperation]) match {
      case Some(decl) => ProcRestricted(decl.declprocdecl.proc, decl.decltype.asInstanceOf[InitializationOperation].condition)
      case None => throw Typeerror(List("Initialization procedure of data ASM " + name.name + " does not exist"))
    }

  def opdecls: List[Opdeclaration0] = rawdecllist.filterType[Opdeclaration0]
  /** the invariants of the ASM (their formulas) */
  def invariants: List[kiv.expr.Expr] = dataasmtype.invariantExprs
  /** the theorems that state the invariants */
  def invariantTheorems: List[Theorem] = dataasmtype.theoryname
  /** the guarantee, not quantified over the thread id */
  def unquantifiedGuarantee: kiv.expr.Expr = kiv.dataasm.RGIDefinitions.unquantifiedGuarantee(this)
  def rely: kiv.expr.Expr = dataasmtype.rely
  /** the interface operations */
  def interface: List[kiv.prog.Proc] = opdecls.filter(_.isInterface).map(_.declprocdecl.proc)
  def guarantee: kiv.expr.Expr = dataasmtype.guarantee
  /**
   * the interface operations other than the initialization whose body is not one atomic step
   * (none in a sequential ASM, whose operations are steps)
   */
  def nonatomicInterface: List[kiv.prog.Proc] =
    if (!dataasmtype.isConcurrent) Nil
    else opdecls.filter(d => d.isInterface && !d.decltype.isInitialization() && !d.declprocdecl.prog.isInstanceOf[kiv.prog.Atomic])
      .map(_.declprocdecl.proc)
  /** the operations that are not in the interface */
  def internal: List[kiv.prog.Proc] = opdecls.filterNot(_.isInterface).map(_.declprocdecl.proc)
  /** the declaration of the operation */
  def declarationOf(proc: kiv.prog.Proc): Opdeclaration0 =
    opdecls.find(_.declprocdecl.proc == proc).getOrElse(throw Typeerror(List("Data ASM " + name.name + " declares no operation " + proc.procsym.name)))

  /** the machine of this ASM as seen by the ASMs that use it */
  def machine: Machine = Machine(this)
  def submachines: List[Machine] = availablesubmachines.filter(m => usedsubmachines.contains(m.name))
  def localState: List[Xov] = state ++ localstate
  def localGhostState: List[Xov] = ghoststate
  def localFullStateWithoutTid: List[Xov] = machine.localFullStateWithoutTid
  def globalFullStateWithoutTid: List[Xov] = machine.globalFullStateWithoutTid
  def globalSubFullStateWithoutTid: List[Xov] = submachines.flatMap(_.globalFullStateWithoutTid).distinct
  def globalFullState: List[Xov] = (threadid.toList ++ globalFullStateWithoutTid).distinct
}
