package kiv.automaton

import kiv.automaton.AutomatonSpecUtils.{allInlinedLabels, assertionByLabelDecls, removeInlining}
import kiv.dataasm.Submachines
import kiv.expr.{Expr, Xov}
import kiv.parser.{AtomicLabOperation, AuxiliaryLabOperation, GlobalLabOperation, NormalLabOperation, PreSignature}
import kiv.prog.{LabOpdeclsWithAssertions, LabOperationType}
import kiv.signature.{Csignature, GlobalSig}
import kiv.spec.{AutomatonProofs, AutomatonSpec9, BasicspecConstr, Cgen, Constructordef, Datasortdef, DataspecConstrs, EnrGenspecConstrs, LabelRange, Spec, Theorem}
import kiv.util.Primitive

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
                      speccomment: String, presignature: Option[PreSignature]): Spec = {
    val basespec = mkautomatonbasespec(speclist, csignature, cgenlist, axiomlist, theoremlist, presignature)
    val (externalLabels, pcDatasortdef, pcvars) = pcData
    val (actionDatasortdef, actionvars) = actionDataSortDef
    val decllist = decllistWithAssertions flatMap (_.labopdecllist)
    def decls(ty: LabOperationType) = decllist filter (_.labdecltype eq ty)
    // ghost variables are part of the global state; localvars begins with the thread id
    val globalvars = gstatevars ::: ghostvars
    val allvars = localvars ::: globalvars
    val internalLabels = allInlinedLabels(decllist)._1
    // the labels of a labelled invariant: those of its ranges (labels written without the prefix
    // of their inlining), each with its inlined copies
    val rangeLabels = removeInlining(internalLabels) ::: externalLabels
    val labinvariants = decllistWithAssertions flatMap (_.labinvariants) map { case (ranges, fma) =>
      val labels = ranges flatMap (_.matchedlabels(rangeLabels))
      val pclabels = labels flatMap (l => (internalLabels filter (il => il == l || il.split('_').last == l)) ++ (externalLabels filter (_ == l)))
      (pclabels.distinct, fma)
    }
    val assertionByLabel = assertionByLabelDecls(decllist, allvars, speclist) map { case (l, (fma, _)) => (l, fma) }
    val pcspec = DataspecConstrs.mkbasicdataspec("", List(basespec), List(pcDatasortdef), pcvars, Nil, Nil, "", None)
    val actionspec = DataspecConstrs.mkbasicdataspec("", List(basespec), List(actionDatasortdef), actionvars, Nil, Nil, "", None)
    // the generated specifications add their symbols to the current signature, which holds those of
    // the program counter and action specifications (the pc and action variables, the labels and tau)
    GlobalSig.withCurrentSig(pcspec.specsignature.signature_union(actionspec.specsignature)) {
      val gstatespec = AutomatonSpecConstr.mkGlobalStateSpec(asmname, basespec, globalvars, presignature)
      val (lstatespec, lstatevars) = AutomatonSpecConstr.mkLocalStateSpec(asmname, localvars, basespec, decllist, allvars, presignature)
      val statespec = AutomatonSpecConstr.mkAutomatonStateSpec(asmname.name, threadid, pcspec, gstatespec, lstatespec, presignature)
      val (stepspec, obligations, followups, _, refinementData) =
        AutomatonSpecConstr.mkAutomatonStepSpec(asmname, speclist, threadid, decls(NormalLabOperation), decls(AuxiliaryLabOperation),
          decls(AtomicLabOperation), decls(GlobalLabOperation), labinvariants, optrely, initpred, globalvars, localvars, lstatevars,
          statespec, actionspec, assertionByLabel, internalLabels, externalLabels, options,
          decllist map (d => (d.declprocdecl.proc, "")), presignature)
      AutomatonSpec9(specname, asmname, speclist, Submachines.getSubmachines(speclist), csignature, cgenlist, axiomlist, theoremlist,
        options, gstatevars, localvars, ghostvars, threadid, externalLabels, specialActions, initpred, decllistWithAssertions,
        decllist, optrely, speccomment, basespec, pcspec, gstatespec, lstatespec, statespec, actionspec, stepspec,
        obligations, followups, Nil, basespec.specparamsignature, basespec.specparamaxioms, basespec.specparamdecls,
        stepspec.specsignature, stepspec.specgens, stepspec.specaxioms, Primitive.detunion(decllist, stepspec.specdecls),
        stepspec.speclabels, stepspec.annotations, refinementData)
    }
  }

  /** The specification of the used specifications with the automaton's own signature, axioms and theorems. */
  def mkautomatonbasespec(speclist: List[Spec], csignature: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem],
                                  theoremlist: List[Theorem], presignature: Option[PreSignature]): Spec =
    if (speclist.isEmpty) BasicspecConstr.mkbasicspec("", csignature, cgenlist, axiomlist, theoremlist, Nil, "", Nil)
    else EnrGenspecConstrs.mkenrichedspec("", speclist, csignature, cgenlist, axiomlist, theoremlist, Nil, "", Nil, presignature)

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
