package kiv.automaton

import kiv.automaton.AutomatonSpecUtils._
import kiv.dataasm.Submachines
import kiv.expr.{Ap, Expr, InstOp, NumOp, Op, OpXovConstrs, Type, Xov}
import kiv.expr.FormulaPattern.Ite
import kiv.parser.{AtomicLabOperation, AuxiliaryLabOperation, GlobalLabOperation, NormalLabOperation, PreSignature}
import kiv.prog.{LabOpdeclsWithAssertions, LabOperationType}
import kiv.printer.Prettyprint.xformat
import kiv.signature.{Csignature, GlobalSig, SigConstrs}
import kiv.spec.{AutomatonProofs, AutomatonRefinement2, AutomatonSpec9, BasicspecConstr, Cgen, Constructordef, Datasortdef, DataspecConstrs, EnrGenspecConstrs, LabelRange, Spec, Theorem}
import kiv.util.{Primitive, Typeerror}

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
    // the base (with its variables), program counter and action specifications (the pc and action
    // variables, the labels and tau)
    GlobalSig.withCurrentSig(basespec.specsignature.signature_union(pcspec.specsignature).signature_union(actionspec.specsignature)) {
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
                            actionmapping: List[(Expr, List[Expr])], presignature: Option[PreSignature]): Spec = {
    val exportspec = automaton_of(expspec)
    val importspec = automaton_of(impspec)
    // the symbols of both automata (with their variables); the refinement's are added below
    val autsig = List(exportspec.automatonbasespec_direct, importspec.automatonbasespec_direct, exportspec, importspec)
      .map(_.specsignature).reduceLeft(_ signature_union _)
    GlobalSig.withCurrentSig(autsig) {
      val vars = refinementvars(exportspec, importspec)
      val varmap = vars.map(x => (x.typ, x)).toMap
      def op(sym: Symbol, args: List[Type], res: Type): Op = OpXovConstrs.mkcachedop(sym, Type.mkfuntype(args, res), 0, None)
      import exportspec.{gstateType => ags, lstateType => als, pcType => apc, lsfType => alsf, pcfType => apcf}
      import importspec.{gstateType => gs, lstateType => ls, pcType => pc, lsfType => lsf, pcfType => pcf}
      val renOp = op(renOpSym, List(importspec.actionType, ags, alsf), exportspec.actionType)
      val absOp = op(absOpSym, List(importspec.stateType, exportspec.stateType), GlobalSig.bool_type)
      val gabsOp = op(gabsOpSym, List(gs, lsf, pcf, ags, alsf, apcf), GlobalSig.bool_type)
      val labsOp = op(labsOpSym, List(gs, ls, pc, ags, als, apc), GlobalSig.bool_type)
      val csig = csignature.csignature_union(SigConstrs.mkcsignature(Nil, List(renOp, absOp, gabsOp, labsOp).map((_, "")), Nil, vars.map((_, "")), Nil))
      val sig = csig.csigtosig
      sig.addsig()
      // the labels of the local abstractions are those of the program counter of the implementation
      val labels = allInlinedLabels(importspec.decllist)._1 ::: importspec.externalLabels
      val labelledabstractions = localabstractions map { case (ranges, fma) => (ranges.flatMap(_.matchedlabels(labels)).distinct, fma) }
      // the actions of the global operations of the export automaton
      val globalExportActions = exportspec.decllist filter (_.labdecltype eq GlobalLabOperation) flatMap { decl =>
        def ops(action: Expr): List[NumOp] = action match {
          case Ite(_, a1, a2) => ops(a1) ::: ops(a2)
          case a: InstOp => List(a.rawop)
          case Ap(f: InstOp, _) => List(f.rawop)
          case _ => Nil
        }
        decl.optaction match {
          case Some(action) => ops(action)
          case None => exportspec.actionspec.datasortdeflist.flatMap(_.constructordeflist).map(_.constructorop)
              .filter(_.opsym == mkglobalActionOpSym(decl.declprocdecl.procsym))
        }
      }
      val gen = new TheoremGeneratorRefinement(exportspec, importspec, varmap, renOp, absOp, gabsOp, labsOp, abstraction,
        labelledabstractions, actionmapping, globalExportActions)
      val stepdata = gen.mkRefinementStepData()
      val genaxioms = gen.mkRenAxioms(stepdata) ::: List(gen.mkLabsAxiom(), gen.mkGabsAxiom(), gen.mkAbsAxiom())
      val obligations = gen.mkRefinementInitPO() :: gen.mkRefinementStepPOs(stepdata)
      val specsig = (speclist.map(_.specsignature) :+ sig).reduceLeft(_ rawsignature_union _).replvars(sig.varlist.map(_.prefixvar).distinct)
      val paramsig = speclist.map(_.specparamsignature).reduceLeft(_ rawsignature_union _).replvars(Nil)
      AutomatonRefinement2(specname, expspec, impspec, speclist, Submachines.getSubmachines(speclist), speccomment, csig, cgenlist,
        axiomlist, theoremlist, abstraction, localabstractions, actionmapping, obligations, List(gen.mkAbsTheorem()), Nil, genaxioms,
        paramsig, Primitive.detunionmap((x: Spec) => x.specparamaxioms, speclist),
        Primitive.detunionmap((x: Spec) => x.specparamdecls, speclist), specsig,
        Primitive.detunion(cgenlist.map(_.gen), Primitive.detunionmap((x: Spec) => x.specgens, speclist)),
        Primitive.detunion((axiomlist ::: genaxioms).map(_.theoremseq), Primitive.detunionmap((x: Spec) => x.specaxioms, speclist)),
        Primitive.detunionmap((x: Spec) => x.specdecls, speclist), Primitive.detunionmap((x: Spec) => x.speclabels, speclist),
        Primitive.detunionmap((x: Spec) => x.annotations, speclist))
    }
  }

  /** The automaton of an automaton proofs specification. */
  private def automaton_of(spec: Spec): AutomatonSpec9 = spec match {
    case AutomatonProofs(_, aut: AutomatonSpec9, _) => aut
    case _ => throw Typeerror(xformat("~A is no automaton proofs specification.", spec.specname))
  }

  /**
   * The variables of a refinement: those of the global and local state, program counter, local
   * states and program counters of all threads, action and state of the implementing automaton
   * (gs, ls, pc, lsf, pcf, a, s) and of the exported one (ags, als, apc, alsf, apcf, aa, as).
   */
  def refinementvars(exportspec: AutomatonSpec9, importspec: AutomatonSpec9): List[Xov] =
    GlobalSig.withCurrentSig(exportspec.specsignature.signature_union(importspec.specsignature)) {
      def vars(aut: AutomatonSpec9, prefix: String) =
        List(gstateVarSym -> aut.gstateType, lstateVarSym -> aut.lstateType, pcVarSym -> aut.pcType, lstatefVarSym -> aut.lsfType,
          pcfVarSym -> aut.pcfType, actionVarSym -> aut.actionType, stateVarSym -> aut.stateType)
          .map { case (sym, ty) => OpXovConstrs.mkcachedxov(Symbol(prefix + sym.name), ty, false) }
      vars(importspec, "") ::: vars(exportspec, "a")
    }
}
