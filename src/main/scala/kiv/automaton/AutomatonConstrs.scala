package kiv.automaton

import kiv.expr.{Expr, Xov}
import kiv.parser.PreSignature
import kiv.prog.LabOpdeclsWithAssertions
import kiv.signature.Csignature
import kiv.spec.{AutomatonProofs, Cgen, Constructordef, Datasortdef, LabelRange, Spec, Theorem}

/** The constructors of the automaton specifications. */
object AutomatonConstrs {

  /**
   * The automaton specification asmname: its global, local and ghost state, thread id, special
   * actions, the action and program counter data sorts (with the external labels), initial
   * predicate, labelled declarations and rely, with the generated specifications, axioms and
   * proof obligations (see AutomatonSpecConstr, TheoremGeneratorEnv).
   */
  def mkautomatonspec(specname: String, asmname: Symbol, speclist: List[Spec], csignature: Csignature, cgenlist: List[Cgen],
                      axiomlist: List[Theorem], theoremlist: List[Theorem], options: List[AutomatonOption],
                      gstatevars: List[Xov], localvars: List[Xov], ghostvars: List[Xov], threadid: Xov,
                      specialActions: List[Constructordef], actionDataSortDef: (Datasortdef, List[(Xov, String)]),
                      pcData: (List[String], Datasortdef, List[(Xov, String)]), initpred: Expr,
                      decllistWithAssertions: List[LabOpdeclsWithAssertions], optrely: Option[Expr],
                      speccomment: String, presignature: Option[PreSignature]): Spec = ???

  /** The theorems proved about the automaton specification basespec. */
  def mkautomatonproofs(specname: String, basespec: Spec, theoremlist: List[Theorem]): Spec =
    AutomatonProofs(specname, basespec, theoremlist)

  /**
   * The refinement of the automaton expspec by the automaton impspec with the abstraction, the
   * local abstractions and the action mapping, and its proof obligations (see
   * TheoremGeneratorRefinement).
   */
  def mkautomatonrefinement(specname: String, expspec: Spec, impspec: Spec, speclist: List[Spec], speccomment: String,
                            csignature: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                            abstraction: Option[Expr], localabstractions: List[(List[LabelRange], Expr)],
                            actionmapping: List[(Expr, List[Expr])], presignature: Option[PreSignature]): Spec = ???
}
