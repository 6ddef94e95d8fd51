package kiv.smt

import kiv.expr.{FormulaPattern, Op, TyCo}
import kiv.kivstate.Devinfo
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.project.Devgraph
import kiv.proof.Seq
import kiv.smt.SMTSolver.{Output, RuntimeOptions}
import kiv.spec.Spec

/**
 * The SMT data of a specification: the specification prepared for the solver (functions and
 * arrays made first-order), and the states that the same preparation of a goal needs.
 */
case class Algorithm(solver: SMTSolver, exportSpec: ExportSpec, arrayState: ArrayConverter.State,
                     holState: FOLTransformer.State) {

  /** The axioms for the solver: the sequent lemmas of all bases, without those the proof must not use. */
  def axioms(excluded: List[String]): List[(KIVLemmaName, Lemmainfo0)] =
    exportSpec.specbases.flatMap(spb => spb.speclbbases.flatMap(ib =>
      ib.instlbbase.theseqlemmas
        .filterNot(li => spb.speclbname == exportSpec.specname && excluded.contains(li.lemmaname))
        .filterNot(li => li.simpfeatures.contains("nosmt"))
        .map(li => (KIVLemmaName(spb.speclbname, ib.instlbname, li.lemmaname), li))))

  /**
   * Asks the solver whether the sequent is valid, that is whether its negation is unsatisfiable
   * together with the axioms. Returns the solver input, its output, the axioms, data types, sorts
   * and operations passed.
   */
  def checkValidity(solvername: String, seq: Seq, proofname: String, cyclicLemmas: List[String],
                    debugfile: Option[String], options: Set[RuntimeOptions.Value], timeout: Int)
  : (String, Output, List[(KIVLemmaName, Lemmainfo0)], List[OldDatatype], List[TyCo], List[Op]) = {
    val goalState0 = GoalTransformationState(seq, Set(), Nil, Set())
    val goalState1 = FunctionModificationConverter(goalState0)
    val goalState2 = ArrayConverter(goalState1, arrayState)
    val goalState = FOLTransformer(goalState2, holState)
    // Only freely generated data types are data types of the solver; the others are given by
    // their sorts, constructors and extensionality axioms.
    val (freetypes, nonfreetypes) = exportSpec.dataTypes.partition(_.freely)
    val nonfreeaxioms = nonfreetypes.flatMap(_.extensionalityAxioms.flatten).map { case (kn, seq) =>
      (kn, ToolBox.create_smt_linfo(kn.lemmaname, seq)) }
    val allaxioms = axioms(proofname :: cyclicLemmas) ::: nonfreeaxioms :::
                    goalState.axioms.map(li => (KIVLemmaName("", "", li.lemmaname), li))
    val sorts = exportSpec.uninterpretedSorts ++ goalState.sorts ++ nonfreetypes.flatMap(_.sortlist)
    val ops = exportSpec.uninterpretedOps ++ goalState.ops ++
              nonfreetypes.flatMap(_.constructorlist.map(_.constrop)).collect { case op: Op => op }
    val goal = FormulaPattern.Neg(goalState.goal.seq_to_closedfma())
    val (input, output) = solver.checkSatisfiability(goal, proofname, sorts.toSet, ops.toSet, allaxioms, freetypes,
                                                     exportSpec.unconstrainedArrayInstances, exportSpec.listInstances,
                                                     Nil, options, timeout)
    debugfile.foreach(fn => java.nio.file.Files.write(java.nio.file.Paths.get(fn), input.getBytes("UTF-8")))
    (input, output, allaxioms, exportSpec.dataTypes, sorts.toList, ops.toList)
  }
}

object Algorithm {
  /** Prepares the specification and the bases of its used specifications for the solver. */
  def initialize(devinfo: Devinfo, solver: SMTSolver, dvg: Devgraph, spec_name: String, spec: Spec,
                 base: Lemmabase, specbases: List[Speclemmabase]): Algorithm = {
    val exportSpec0 = exportSpec(spec_name, spec, base, specbases)
    val exportSpec1 = FunctionModificationConverter(exportSpec0)
    val (exportSpec2, arrayState) = ArrayConverter(exportSpec1, solver)
    val (exportSpec3, holState) = FOLTransformer(exportSpec2)
    Algorithm(solver, exportSpec3, arrayState, holState)
  }

  /**
   * The specification as the solver sees it: its sorts and operations, the data types, arrays and
   * lists among them, and the bases of the specification (first) and of the used ones.
   */
  def exportSpec(spec_name: String, spec: Spec, base: Lemmabase, specbases: List[Speclemmabase]): ExportSpec = {
    val sig = spec.specsignature
    val topbase = Speclemmabase(spec_name, List(kiv.lemmabase.Instlemmabase("", base, List(sig), List(sig), Nil)))
    val allbases = topbase :: specbases.filterNot(_.speclbname == spec_name)
    val datatypes = spec.datasortdeflist.map(dsd =>
      OldDatatype(spec_name, "", List(dsd.polysort.tyco),
                  dsd.constructordeflist.map(c => Constructor(c.constructorop, Some(c.selectorlist.map(_.selectorfct)))),
                  spec.basicdataspecp, List(None)))
    val datasorts = datatypes.flatMap(_.sortlist).toSet
    val dataops: Set[kiv.expr.NumOp] =
      datatypes.flatMap(dt => dt.constructorlist.flatMap(c => c.constrop :: c.selectors.getOrElse(Nil))).toSet
    val sorts = sig.sortlist.toSet
    val ops = (sig.oplist ::: sig.poplist).filterNot(op => kiv.signature.GlobalSig.is_predef_op(op) || dataops.contains(op)).toSet
    ExportSpec(spec_name, allbases, sorts -- datasorts, ops, sorts, datatypes, Nil, Nil, Nil)
  }
}
