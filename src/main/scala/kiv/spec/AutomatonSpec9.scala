package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, LabOpdecl, LabOpdeclsWithAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.automaton.{AutomatonOption, AutomatonSpecUtils}
import kiv.expr.Type

/**
 * An automaton specification generated from labelled operation declarations: its options
 * (automaton options), state, thread id, labels, special actions, initial predicate, declarations
 * and rely, and the generated specifications (program counter, global/local state, state,
 * action, step), the proof obligations and the theorems that follow from them, and the data for
 * refinements (global invariant, local invariants by label, local step, and for each label its
 * next label and whether the global state stays unchanged).
 */
case class AutomatonSpec9(specname: String,
                          name: Symbol,
                          override val speclist: List[Spec],
                          override val availablesubmachines_direct: List[Machine],
                          override val csignature: Csignature,
                          override val cgenlist: List[Cgen],
                          override val axiomlist: List[Theorem],
                          override val theoremlist: List[Theorem],
                          automatonoptions: List[AutomatonOption],
                          override val state: List[Xov],
                          localstate: List[Xov],
                          ghoststate: List[Xov],
                          threadid: Xov,
                          externalLabels: List[String],
                          specialActions: List[Constructordef],
                          override val initpred: Expr,
                          labopdeclswithassertionslist: List[LabOpdeclsWithAssertions],
                          override val decllist: List[LabOpdecl],
                          optrely: Option[Expr],
                          override val speccomment: String,
                          automatonbasespec_direct: Spec,
                          programcounterspec: Spec,
                          globalstatespec: Spec,
                          localstatespec: Spec,
                          statespec: Spec,
                          actionspec: Spec,
                          automatonstepspec: Spec,
                          override val obligations: List[Theorem],
                          theoremsfromobligations: List[Theorem],
                          override val freeaxiomlist: List[Theorem],
                          override val specparamsignature: Signature,
                          override val specparamaxioms: List[Seq],
                          override val specparamdecls: List[Anydeclaration],
                          override val specsignature: Signature,
                          override val specgens: List[Gen],
                          override val specaxioms: List[Seq],
                          override val specdecls: List[Anydeclaration],
                          override val speclabels: List[LabelVars1],
                          override val annotations: List[LabelAssertions2],
                          refinementData: (Expr, List[(String, Expr)], Expr, List[(String, String, Boolean)])) extends Spec {
  override def automatonspecp: Boolean = true
  def setSpecname(name: String): Spec = copy(specname = name)

  private def sorttype(suffix: String): Type = Type.mksort(Symbol(name.name + suffix)).toType
  /** the sorts of the program counter, global and local state, state and actions of the automaton */
  def pcType: Type = sorttype(AutomatonSpecUtils.pcSortString)
  def gstateType: Type = sorttype(AutomatonSpecUtils.gstateSortString)
  def lstateType: Type = sorttype(AutomatonSpecUtils.lstateSortString)
  def stateType: Type = sorttype(AutomatonSpecUtils.stateSortString)
  def actionType: Type = sorttype(AutomatonSpecUtils.actionSortString)
  /** the local states and program counters of all threads (functions of the thread id) */
  def lsfType: Type = Type.mkfuntype(List(threadid.typ), lstateType)
  def pcfType: Type = Type.mkfuntype(List(threadid.typ), pcType)

  def globalState: List[Xov] = state
  def localState: List[Xov] = localstate
  /** the state variables (global, local, ghost) */
  def fullState: List[Xov] = (state ++ localstate ++ ghoststate).distinct
  /** the state variables with the thread id */
  def completeState: List[Xov] = (threadid :: fullState).distinct
  /** the labelled operation declarations */
  def labopdecllist: List[LabOpdecl] = labopdeclswithassertionslist.flatMap(_.labopdecllist)

  /** the specifications generated for the automaton, with their roles */
  def intern_sub_specs: List[(Spec, String)] =
    List((automatonbasespec_direct, "base"), (programcounterspec, "programcounter"), (globalstatespec, "globalstate"),
      (localstatespec, "localstate"), (statespec, "state"), (actionspec, "action"), (automatonstepspec, "step"))
}
