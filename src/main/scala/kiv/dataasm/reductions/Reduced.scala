/*
 * Builds a reduced Data ASM specification from a Data ASM reduction specification by rewriting the
 * procedure declarations of the ASM it reduces. mkreduceddataasmspec runs a fixed pipeline over
 * those declarations. It strips cut assertions and already established atomic guards, infers
 * atomic blocks for concurrent procedures in call-graph order, optionally relabels, renames to the
 * new ASM name and drops unused state parameters. It then restates contracts, re-asserts atomic
 * guards and checks the result against the declared sequential or concurrent type. Most other
 * methods are recursive rewriters over program trees that accept a fixed set of program
 * constructors and throw Usererror or Typeerror on the rest. Declaration-level rewrites go through
 * rewriteDeclaration or rewriteDeclarationProg, which carry preprog and location from the old
 * declaration to the new one.
 */
package kiv.dataasm.reductions

import kiv.dataasm.{AtomicReduction, Callgraph, Calls, ProcedureReduction, ReadReduction}
import kiv.dataasm.ProofObligations.{split_sequential_concurrent, mkdataasmspec}
import kiv.dataasm.reductions.AtomicityInference.{ReadExpressionMoverPattern, AtomicMoverPattern, CallMoverPattern}
import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Imp}
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.prog.LabelOptions.LabelOptions
import kiv.signature.{Csignature, DefNewSig, GlobalSig}
import kiv.spec._
import kiv.spec.DataASMOptions.{CompleteState, GhostMovers}
import kiv.util.{DefaultEdge, GenericEdge, MultiGraph, Parsererror, Primitive, Typeerror, Usererror}
import kiv.util.ScalaExtensions._

/**
 * Holds no fields of its own; the methods communicate through their arguments and results, plus
 * the global signature calls and the console message noted below.
 */
object Reduced {

  /**
   * Only the head of reductionspecs is read: a head of another type is rejected with Parsererror,
   * and an empty list fails on head with NoSuchElementException. The order of steps matters.
   * Assertions and established guards are removed before atomicity inference. Relabelling runs
   * before renaming, so its prefix map still uses the old procedure symbols. The final split uses
   * the renamed init and recovery procedures because the old ones no longer occur in the
   * declarations.
   */
  def mkreduceddataasmspec(specname: String,
                               asmname: Symbol,
                               reductionspecs: List[Spec],
                               csig: Csignature,
                               newdataasmtype: DataASMType,
                               options: List[DataASMReductionOption],
                               contractRestatements: List[ContractRestatement],
                               labassertions : List[LabelRangedAssertions0]): Spec =
  {
    if (!reductionspecs.head.isInstanceOf[DataASMReductionSpec6])
      throw new Parsererror(List("A reduced Data ASM specification may only depend on a Data ASM reduction specification"))
    val reductionspec = reductionspecs.head.asInstanceOf[DataASMReductionSpec6]
    val dataasm = reductionspec.dataasm
    val dataasmtype = dataasm.dataasmtype
    val initProc = dataasm.initproc
    val recoveryProc = dataasm.crash.recoveryproc
    // Below, only the concurrent half goes through assertion removal and atomic block inference;
    // the sequential half is only offered a stronger atomic form of its whole program.
    val (sequentialDecls, concurrentDecls) = split_sequential_concurrent(dataasm.rawdecllist, dataasmtype, initProc, recoveryProc)
    val sig = dataasm.specsignature.signature_union(csig.csigtosig)
    // Makes the union of the ASM's signature and the parsed signature the current signature before
    // any declaration is rewritten.
    DefNewSig.setcurrentsig(sig)

    val concurrentDecls0 = removeEstablishedAssertions(concurrentDecls, dataasm, options)
    // Returns concurrent first and sequential second, the reverse of the order
    // split_sequential_concurrent returns; the inferred concurrent declarations are the
    // assertion-free ones.
    val (concurrentDecls11, sequentialDecls11) = calculateAtomicDeclarations(sequentialDecls, concurrentDecls0, dataasm, reductionspec, options)
    // Receives the original concurrentDecls rather than the stripped ones, so label prefixes are
    // searched in the programs with their labels still in place.
    val concurrentDecls2 = relabelDecls(concurrentDecls11, concurrentDecls, options)
    val (renamedDecls, renamedInitProc, renamedRecoveryProc) =
      // Concurrent declarations come first in the combined list; procedures carrying the old ASM
      // name as prefix get asmname instead, and the init and recovery references are renamed with
      // the same mapping.
      renameProcedures(concurrentDecls2 ::: sequentialDecls11, initProc, recoveryProc, dataasm.name, asmname)

    val (newSeqConcurrentDecls, newConcurrentProcs) =
      // Uses the ASM's own options, so CompleteState there turns the parameter pruning off; the
      // second result holds the procedure of every declaration and becomes the procedure comment
      // list of the new signature.
      removeSuperfluousVariables(dataasm.state, renamedDecls, dataasm.options)

    // Declarations without a matching restatement still get their existing contract incremented.
    val restatedDecls = newSeqConcurrentDecls map { restateDeclarationContract(_, contractRestatements) }
    val assertedDecls = addGuardAssertions(restatedDecls, newdataasmtype)
    val (finalSequentialDecls, finalConcurrentDecls) =
      // The split is repeated with the renamed init and recovery procedures, since the
      // declarations now carry the new names.
      split_sequential_concurrent(assertedDecls, dataasmtype, renamedInitProc, renamedRecoveryProc)

    // For a sequential target type this throws if any concurrent declaration is still non-atomic.
    val finalDecls = checkMakeSequentialDecls(finalSequentialDecls, finalConcurrentDecls, newdataasmtype)
    // Each new procedure gets an empty comment string.
    val finalCsignature = dataasm.csignature.copy(proccommentlist = newConcurrentProcs map {(_, "")})
    val finalCrashspec = dataasm.crash.copy(recoveryproc = renamedRecoveryProc)
    // The parsed label assertions are followed by those established assertions of the base ASM
    // that the KeepLabels option converts into assumptions.
    val finalLabassertions = labassertions ++ extractKeptAssertions(options, specname, dataasm.labassertions)

    // Throws Typeerror if the parsed type already lists something as established.
    val finalDataasmtype = buildNewDataasmType(dataasm, asmname, newdataasmtype)

    // All declarations and label assertions go into a single group.
    val finalDeclsWA = List(OpdeclsWithAssertions(finalDecls, finalLabassertions))

    // Declarations and assertions are taken over from the reduction, the other declaration lists stay empty
    val reducedDataasm =
      mkdataasmspec(specname, asmname, dataasm.speclist, dataasm.usedsubmachines, finalCsignature,
                    Nil, Nil, Nil,  Nil, Nil, Nil, dataasm.options, dataasm.threadid, dataasm.state, dataasm.localstate,
                    dataasm.ghoststate, renamedInitProc, finalDataasmtype, finalCrashspec,
                    finalDeclsWA, Nil, "", None, auts = true)

   // The record stores the parsed labassertions, while the converted kept assertions appear only
   // inside the declarations of reducedDataasm.
   ReducedDataASMSpec(specname, reductionspec, csig.varcommentlist, reducedDataasm, newdataasmtype, options, contractRestatements,
                      reducedDataasm.annotations, labassertions, reducedDataasm.speclabels)
  }

  /**
   * Works only on concurrent declarations. For each one it removes cut assertions, and labels
   * unless a keep option is set, and narrows remaining labels to their first statement. It then
   * removes atomic guard conjuncts already established by the ASM type or by the declaration's
   * contract from every Atomic guard.
   */
  private def removeEstablishedAssertions(concurrentDecls: List[Opdeclaration0], dataasm: DataASMSpec7, options: List[DataASMReductionOption]) : List[Opdeclaration0] = {
    // Every atomic guard of the ASM type is split into conjuncts before merging with detunion,
    // e.g. guards a ∧ b and b ∧ c are split into a, b and b, c.
    val asmEstablishedAtomicGuards = dataasm.dataasmtype.atomicguards.foldLeft[List[Expr]](Nil) {case (gs, g) => Primitive.detunion(gs, g.split_conjunction)}
    // Labels survive removeAssertions if any reduction option answers keeplabelp.
    val keepLabels = options.exists {_.keeplabelp}

    concurrentDecls.map{ decl =>
      val rewriteFct : (Symbol, PExpr) => PExpr = {(_, prog) =>
        // removeAssertions runs first; the labels it keeps are then restricted by flattenLabels to
        // the first statement of the program they label.
        val rewrittenProg0 = removeAssertions(prog, keepLabels)
        val rewrittenProg1 = flattenLabels(rewrittenProg0)

        val contractEstablishedAtomicGuards = decl.contract.map(_.atomicGuards) getOrElse Nil
        val declEstablishedAtomicGuards = asmEstablishedAtomicGuards ::: contractEstablishedAtomicGuards
        // With no established guard at all, the program is returned after label flattening only,
        // without walking the guards.
        if(declEstablishedAtomicGuards != Nil)
          removeEstablishedGuards(rewrittenProg1, declEstablishedAtomicGuards)
        else
          rewrittenProg1
      }

      rewriteDeclarationProg(decl, rewriteFct)
    }
  }

  /**
   * Builds one AtomicityInference from all mover patterns that the reduction and the ASM type
   * provide. It then infers atomic blocks for each concurrent procedure, giving each one, through
   * Calls, the already inferred declarations of the procedures handled before it. Sequential
   * declarations are only offered a stronger atomic form. The concurrent result is sorted by
   * declaration name, since the loop builds its list in reverse processing order.
   */
  private def calculateAtomicDeclarations(sequentialDecls : List[Opdeclaration0],
                                          concurrentDecls : List[Opdeclaration0],
                                          dataasm : DataASMSpec7,
                                          reductionSpec : DataASMReductionSpec6,
                                          options : List[DataASMReductionOption]) :  (List[Opdeclaration0], List[Opdeclaration0])= {
    val callgraph = Callgraph(concurrentDecls)
    val dataasmtype = dataasm.dataasmtype
    val fullstate = dataasm.globalFullStateWithoutTid
    val submachines = dataasm.submachines
    val allReductions = reductionSpec.aggregatedASMReductions
    // filterType keeps the reductions of the given class, typed as that class.
    val procedureReductions = allReductions.filterType[ProcedureReduction]

    // Both the stated and the already established invariant expressions become mover patterns; the
    // ownership hierarchies below are combined the same way.
    val invariantExprs = AtomicityInference.invariantMoverPattern(dataasm.threadid,
      dataasmtype.invariantexpressions ++ dataasmtype.establishedInvariantExpressions)
    val ownershipMovers = AtomicityInference.ownershipMoverPattern(
      dataasmtype.exprownershiphierarchy ++ dataasmtype.establishedexprownershiphierarchy)
    val atomicMovers : List[AtomicMoverPattern] = allReductions.filterType[AtomicReduction].map(
      atomicReduction => AtomicMoverPattern(atomicReduction.atomic, atomicReduction.movertype))
    val callMovers : List[CallMoverPattern] = procedureReductions.map(
      reduction => CallMoverPattern(reduction.proc, reduction.movertype))
    val readMovers = allReductions.filterType[ReadReduction].map(
      reduction => {
        val movertype = reduction.movertype
        val expr = reduction.expr
        // The binding maps each free variable of the read expression to itself, e.g. for free
        // variables x and y it is Map(x -> x, y -> y).
        val binding = expr.free.zip(expr.free).toMap
        ReadExpressionMoverPattern(expr, binding, movertype)
      })

    // Collects the ghost variables named by all GhostMovers options; other options contribute
    // nothing.
    val ghostMoverXovs = Primitive.detunionmap_eq[DataASMOption, Xov](
      _ match {
        case GhostMovers(ghostvars) => ghostvars
        case _ => Nil
      }, dataasm.options)
    val ghostMovers = ghostMoverXovs.flatMap(gxov => AtomicityInference.ownershipMoverPattern(gxov))

    // dataasm.threadid must be defined; Option.get throws NoSuchElementException when the ASM has
    // no thread id.
    val atomicityInference = new AtomicityInference(ownershipMovers ++ callMovers ++ invariantExprs ++ atomicMovers ++ readMovers ++ ghostMovers,
      dataasm.threadid.get, options)

    // Subspecification declarations and sequential declarations form the fixed context for
    // inference; with Map ++, a sequential declaration replaces a subspecification declaration of
    // the same procedure.
    val substDeclMap = getSubspecDeclarations(dataasm.speclist) ++ sequentialDecls.map {decl => (decl.declprocdecl.proc, decl.declprocdecl)}.toMap
    val substDecls = substDeclMap.values.toList

    // The reversed topological order of the call graph decides which concurrent procedures are
    // already processed, and so visible to Calls, when a procedure is inferred.
    val sortedProcs = callgraph.topological_sort().reverse
    var processedDecls : List[Opdeclaration0] = Nil
    // Procedures in the call graph without a concurrent declaration yield no decl and are skipped.
    for (currentproc <- sortedProcs;
         decl <- concurrentDecls.find(_.declprocdecl.proc == currentproc)) {

      val processedProcdecls = processedDecls.map(_.declprocdecl)
      val processedProcs = processedProcdecls.map(_.proc)
      val processedDeclMap = processedProcdecls.map {pdecl => (pdecl.proc, pdecl)}.toMap
      // Already processed declarations override context entries of the same procedure.
      val inferredDeclMap = substDeclMap ++ processedDeclMap
      // Calls is rebuilt on every iteration because the set of processed procedures grows after
      // each processed declaration.
      val calls = new Calls(substDecls ++ processedProcdecls, processedProcs, dataasm.threadid, fullstate, submachines)
      val newDecl = inferAtomicBlocks(decl, inferredDeclMap, calls, fullstate, atomicityInference)
      // Prepending reverses the processing order, which the final sortBy makes irrelevant.
      processedDecls ::= newDecl
    }

    // Sequential declarations are not split into atomic blocks; each is at most replaced by an
    // atomic version of its whole program.
    val strengthendSequentialDecls = sequentialDecls.map(strengthenAtomicMoverType(_, fullstate, atomicityInference))

    (processedDecls.sortBy(_.declname), strengthendSequentialDecls)
  }

  /**
   * Extends the shared inference with ownership of this declaration's local variables and infers
   * atomic blocks in the body using the given declarations and calls. It then removes nested
   * singleton atomics; toplevel is true, so an Atomic wrapping the whole body stays.
   */
  private def inferAtomicBlocks(concurrentdecl : Opdeclaration0, finaldecls : Map[Proc, Procdecl],
    calls : Calls, fullstate : List[Xov], atomicityInference: AtomicityInference) : Opdeclaration0 = {

    val localAtomicityInference = atomicityInference.withLocalVariableOwnership(concurrentdecl, fullstate)

    val procdecl = concurrentdecl.declprocdecl
    val atomicprog0 = localAtomicityInference.inferAtomicBlocks(procdecl.prog, finaldecls, calls)
    val atomicprog = removeSingletonAtomics(atomicprog0, true)
    concurrentdecl.copy(declprocdecl = procdecl.copy(prog = atomicprog))
  }

  private def strengthenAtomicMoverType(seqdecl : Opdeclaration0, fullstate : List[Xov],
                                        atomicityInference: AtomicityInference) : Opdeclaration0 = {
    val procdecl = seqdecl.declprocdecl
    val localAtomicityInference = atomicityInference.withLocalVariableOwnership(seqdecl, fullstate)
    // inferIfAtomic yields None when no atomic form is found; the declaration is then kept.
    val optAtomicProg = localAtomicityInference.inferIfAtomic(procdecl.prog)
    optAtomicProg match {
      // A result equal to the old program also keeps the original declaration object.
      case Some(atomicProg) if atomicProg != procdecl.prog =>
        seqdecl.copy(declprocdecl = procdecl.copy(prog = atomicProg))
      case _ =>
        seqdecl
    }
  }

  /**
   * Puts a cut assertion of the matching guard conjuncts in front of each Atomic. It uses the
   * atomic guards of the reduced ASM type together with those of each declaration's restated
   * contract. Declarations with neither are returned unchanged.
   */
  private def addGuardAssertions(decls : List[Opdeclaration0], reducedDataasmtype : DataASMType) : List[Opdeclaration0] = {
    // Same conjunct collection as in removeEstablishedAssertions, but from the newly parsed type
    // instead of the base type.
    val newAtomicGuards = reducedDataasmtype.atomicguards.foldLeft[List[Expr]](Nil) {case (gs, g) => Primitive.detunion(gs, g.split_conjunction)}
    decls.map{ decl =>
      val contractAtomicGuards = decl.contract.map(_.atomicGuards) getOrElse Nil
      if(newAtomicGuards != Nil || contractAtomicGuards != Nil) {
        val assertFct : (Symbol, PExpr) => PExpr = {(_, prog) => assertAtomicGuards(prog, newAtomicGuards ::: contractAtomicGuards)}
        rewriteDeclarationProg(decl, assertFct)
      } else {
        decl
      }
    }
  }

  /**
   * Combines the parsed type with the base ASM. Invariant theory and guarantee always come from
   * the base ASM. A concurrent type also inherits as established everything the base type states
   * or has established, so established facts accumulate over chained reductions.
   */
  private def buildNewDataasmType(baseAsm : DataASMSpec7, newAsmName : Symbol, newDataAsmType : DataASMType) : DataASMType = {
    val baseDataAsmType = baseAsm.dataasmtype
    // The parsed type must not list anything established; that part is filled in here from the
    // base ASM.
    if(!newDataAsmType.nothingEstablished)
      throw Typeerror(Prettyprint.xformat("Parsed DataASM type of reduced ASM ~A should not contain anything established.", newAsmName))

    //Invariants and guarantee are taken over from the base ASM
    newDataAsmType match {
      case sequentialDecl : SequentialDataASM =>
        sequentialDecl.copy(theoryname = baseAsm.invariantTheorems,
                            guarantee = baseAsm.unquantifiedGuarantee)
      case concurrentDecl : ConcurrentDataASM =>
        // Established idle becomes the conjunction of the base type's idle and established idle;
        // ownership hierarchies and invariant expressions are concatenated, stated ones before
        // established ones.
        concurrentDecl.copy(theoryname = baseAsm.invariantTheorems,
                            guarantee = baseAsm.unquantifiedGuarantee,
                            establishedIdle = FormulaFct.mk_t_f_con(baseDataAsmType.idle, baseDataAsmType.establishedIdle),
                            establishedexprownershiphierarchy = baseDataAsmType.exprownershiphierarchy ++ baseDataAsmType.establishedexprownershiphierarchy,
                            establishedInvariantExpressions = baseDataAsmType.invariantexpressions ++ baseDataAsmType.establishedInvariantExpressions)
    }
  }

  /**
   * Each declared procedure is mapped through renameProcedure, so procedures without the old
   * prefix map to themselves. Call sites and labels inside all programs are renamed with the same
   * map and an empty parameter rewrite. The init and recovery procedures are looked up with
   * Map.apply, so they must be among the declarations or NoSuchElementException is thrown.
   */
  private def renameProcedures(decls : List[Opdeclaration0], initProc : ProcRestricted, recoveryProc : Option[ProcRestricted],
                               oldName : Symbol, reducedName : Symbol) : (List[Opdeclaration0], ProcRestricted, Option[ProcRestricted]) = {
    val procRenaming : Map[Proc, Proc]= decls.map{ decl =>
      val oldProc = decl.declprocdecl.proc
      val renamedProc = renameProcedure(oldProc, oldName, reducedName)
      (oldProc, renamedProc)
    }.toMap

    val renameFct : (Procdecl => Procdecl) = {case Procdecl(proc, fpl, prog) =>
      val newProc = procRenaming.getOrElse(proc, proc)
      val newProg = renameProcedures(prog, procRenaming, Map())
      Procdecl(newProc, fpl, newProg)}
    val renamedDecls = decls.map{rewriteDeclaration(_, renameFct)}

    val renamedInitProc = initProc.copy(proc = procRenaming(initProc.proc))
    val renamedRecoveryProc = recoveryProc.map{restrproc => restrproc.copy(proc = procRenaming(restrproc.proc))}

    (renamedDecls, renamedInitProc, renamedRecoveryProc)
  }

  /**
   * Only the first option answering relabelp is considered, and only LabelReducedDeclarations0
   * triggers relabelling. The label prefix of each procedure comes from its old declaration, keyed
   * by procedure symbol. A procedure without a unique prefix maps to None and is left unlabelled
   * by labelConcurrentDeclaration.
   */
  private def relabelDecls(decls : List[Opdeclaration0], oldLabeledDecls : List[Opdeclaration0], options : List[DataASMReductionOption]) : List[Opdeclaration0] = {
    val labelOpt = options.find(_.relabelp)
    labelOpt match {
      case Some(LabelReducedDeclarations0(lbloptions)) =>
        val prefixes = oldLabeledDecls.map {decl =>
          (decl.declprocdecl.proc.procsym, ProgLabelling.findUniqueLabelPrefix(decl.declprocdecl.prog))}.toMap
        decls.map{labelConcurrentDeclaration(_, prefixes, lbloptions)}
      case _ => decls
    }
  }

  /**
   * For a concurrent target the declarations are just concatenated. For a sequential target every
   * concurrent declaration must have an atomic program, otherwise Parsererror lists the offending
   * procedure symbols.
   */
  private def checkMakeSequentialDecls(sequentialDecls : List[Opdeclaration0], concurrentDecls : List[Opdeclaration0], newDataasmtype : DataASMType) : List[Opdeclaration0] = {
    newDataasmtype match {
      case _ : ConcurrentDataASM =>
        sequentialDecls ::: concurrentDecls
      case _ : SequentialDataASM =>
        val nonatomicdecls = concurrentDecls.filterNot(_.declprocdecl.prog.atomicp)
        if(nonatomicdecls.nonEmpty)
          throw Parsererror(Prettyprint.xformat("The ASM may not yet be declared as sequential, there are remaining non-atomic operations: ~A", nonatomicdecls.map(_.declprocdecl.procsym)))

        // Strips an Atomic with guard true at the top of any program, sequential or concurrent,
        // e.g. atomic(true){x := 1} becomes x := 1; an Atomic with any other guard is kept.
        val rewriteFct : (Symbol, PExpr) => PExpr = {
          case (_, Atomic(_, GlobalSig.true_op, prog)) => prog
          case (_, e) => e
        }

        (sequentialDecls ::: concurrentDecls).map(rewriteDeclarationProg(_, rewriteFct))
    }
  }

  /**
   * Decides whether a program needs no Atomic wrapper. Skip, abort, parallel assignments and
   * Atomic count as simple. ITL branching and let are simple when all their branches are. Loops,
   * calls and plain if, let, choose and por are not. A composition counts only if exactly one
   * statement remains after dropping lone annotations and labels, e.g. x := 1 followed by a lone
   * label is simple.
   */
  def isSimpleAtomic(prog : PExpr) : Boolean = prog match {
    case Skip => true
    case Abort => true
    case Let(_,_) => false
    case Choose(_,_,_,_) => false
    case _ : Parasg1 => true
    case Atomic(_, _, _) => true
    case Por(_, _) => false
    case Comp(_, _) =>
      // Lone annotations and labels, those without a program, are dropped before the statements
      // are counted.
      val nonannotstatements = prog.flatten_comp.filterNot {
        case Annotated(_, _, _, None) => true
        case Labeled3(_, _, _, _, None) => true
        case _ => false
      }
      nonannotstatements.size == 1 && isSimpleAtomic(nonannotstatements.head)
    case Itlif(_,prog1,prog2) => isSimpleAtomic(prog1) && isSimpleAtomic(prog2)
    case Itlchoose(_,_,prog1,prog2) => isSimpleAtomic(prog1) && isSimpleAtomic(prog2)
    case Itllet(_,prog) => isSimpleAtomic(prog)
    case Itlpor(prog1, prog2) => isSimpleAtomic(prog1) && isSimpleAtomic(prog2)
    case Labeled3(_,_,_,_, optProg) => optProg.isEmpty || isSimpleAtomic(optProg.get)
    // Only annotations with a label reach this case; an unlabelled annotation falls through to the
    // throwing case below.
    case Annotated(Some(_), _, _, optProg) => optProg.isEmpty || isSimpleAtomic(optProg.get)
    case Itlwhile(_, _) => false
    case Loop(_, _) => false
    case Pblocked => false
    case _ : Precall => false
    case Pstar(_) => false
    case _ : Throw0 => false
    case _ : TryCatch => false
    case _ : Bcall => false
    case Call(_, _) => false
    case _ : Exprprog => false
    case _ : Forall => false
    case _ : If0 => false
    case _ : When => false
    case While(_, _) => false
    case _ : Rpar | _ : Apar | _ : Spar | _ : Await | _ : IntPar =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in isSimpleAtomic", prog)))
    case _ : ReturnProg | _ : Annotated =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in isSimpleAtomic", prog)))
  }

  /**
   * Removes trivial nested Atomic wrappers: those whose guard is true, whose body is simple, and
   * whose mover type is NoMover or whose body is skip or abort. With toplevel true the Atomic that
   * forms the whole program is kept; every recursive call passes false. Nodes are rebuilt only
   * when a child changed by reference, so unchanged subtrees keep their identity.
   */
  private def removeSingletonAtomics(prog : PExpr, toplevel : Boolean) : PExpr = {
    val rec = removeSingletonAtomics(_ : PExpr,false)
    prog match {
      case Skip => prog
      case Abort => prog
      case Comp(prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if ((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Comp(rprog1, rprog2)
      case If0(bxp, prog1, optprog2) =>
        val rprog1 = rec(prog1)
        val roptprog2 = optprog2.map(rec)
        if ((rprog1 eq prog1) && (roptprog2 eq optprog2)) prog else If0(bxp, rprog1, roptprog2)
      case Call(_, _) => prog
      case While(bxp, prog1) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else While(bxp, rprg)
      case Let(vdl, prog1) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else Let(vdl, rprg)
      case Choose(vl, bxp, prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if ((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Choose(vl, bxp, rprog1, rprog2)
      case _ : Parasg1 => prog
      // Reached only for an Atomic that is the whole program; bodies of kept Atomic blocks are
      // never visited.
      case Atomic(_, _, _) if (toplevel) => prog
      // A nested Atomic with a mover type other than NoMover is kept unless its body is skip or
      // abort.
      case at@Atomic(movertype, simplebxp, aprog) if (aprog!=Skip && aprog!=Abort) && movertype!=NoMover =>
        at
      // A guard other than true keeps the Atomic.
      case Atomic(movertype, simplebxp, aprog) if simplebxp != GlobalSig.true_op =>
        prog
      case Atomic(movertype, _, aprog) if !isSimpleAtomic(aprog) => prog
      // Example: a nested Atomic(NoMover, true, x := 1) becomes x := 1, and an Atomic with any
      // mover type, guard true and body skip becomes skip.
      case Atomic(movertype, _, aprog) => aprog
      case Por(prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if ((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Por(rprog1, rprog2)
      case Itlif0(bxp, prog1, optprog2) =>
        val rprog1 = rec(prog1)
        val roptprog2 = optprog2.map(rec)
        if ((rprog1 eq prog1) && (roptprog2 eq optprog2)) prog else Itlif0(bxp, rprog1, roptprog2)
      case Itlchoose(vl, bxp, prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if ((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Itlchoose(vl, bxp, rprog1, rprog2)
      case Itllet(vdl, prog1) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else Itllet(vdl, rprg)
      case Itlpor(prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if ((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Itlpor(rprog1, rprog2)
      case Itlwhile(bxp, prog1) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else Itlwhile(bxp, rprg)
      case Annotated(optlab, optact, ail, None) => prog
      case Annotated(optlab, optact, ail, Some(prog1)) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else Annotated(optlab, optact, ail, Some(rprg))
      case Labeled3(label, proc, optaction, sl, None) => prog
      case Labeled3(label, proc, optaction, subst, Some(prog1)) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else Labeled3(label, proc, optaction, subst, Some(rprg))
      case Loop(prog1, bxp) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else Loop(rprg, bxp)
      case Pstar(prog1) =>
        val rprg = rec(prog1)
        if (rprg eq prog1) prog else Pstar(rprg)
      case _ : Exprprog | _ : When | _ : Forall | Pblocked | _ : Bcall | _ : Precall | _ : ReturnProg | _ : Throw0 | _ : TryCatch =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in removeSingletonAtomics", prog)))
      case _ : Rpar | _ : Apar | _ : Spar | _ : Await | _ : IntPar =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in removeSingletonAtomics", prog)))
    }
  }

  //Changes the program of a declaration
  def rewriteDeclarationProg(decl : Opdeclaration0, f : ((Symbol, PExpr) => PExpr)) : Opdeclaration0 = {
    // f receives the procedure symbol and the current program; the declaration is rebuilt with the
    // new program and keeps the old preprog and location via transferPreInfos.
    val prog = decl.declprocdecl.prog
    val newprog = f(decl.declprocdecl.procsym, prog)
    val newprocdecl = decl.declprocdecl.copy(prog = newprog)
    val res = decl.copy(declprocdecl = newprocdecl)
    transferPreInfos(decl, res)
  }

  /**
   * Unlike rewriteDeclarationProg, f gets the whole Procdecl and may replace the procedure and
   * formal parameters too; preprog and location are again taken from the old declaration.
   */
  def rewriteDeclaration(decl : Opdeclaration0, f : Procdecl => Procdecl) : Opdeclaration0 = {
    val procdecl = decl.declprocdecl
    val newprocdecl = f(procdecl)
    val res = decl.copy(declprocdecl = newprocdecl)
    transferPreInfos(decl, res)
  }

  /**
   * Matches a restatement by declaration name, using the first one found. Without a restatement,
   * an existing contract is incremented and a missing one stays missing. With a restatement, a
   * missing contract is created from its strengthened precondition, guarantee, atomic guards and
   * postcondition, and an existing contract is incremented with them. An auxiliary restatement
   * also turns the declaration into an auxiliary operation with the restatement's invariants,
   * keeping the thread id.
   */
  def restateDeclarationContract(decl : Opdeclaration0, restatements : List[ContractRestatement]) : Opdeclaration0 = {
    val restatementOpt = restatements.find {_.declname == decl.declname}

    val newContractOpt = restatementOpt match {
      case None =>
        decl.contract.map(_.increment)
      case Some(restatement) =>
        decl.contract match {
          case None =>
            Some(Contract0(restatement.strengthenedPre, restatement.strengthenedGuar,
                 restatement.atomicGuards, restatement.strengthenedPost, Nil))
          case Some(contract) =>
            Some(contract.increment(restatement.strengthenedPre, restatement.strengthenedGuar,
                                    restatement.atomicGuards, restatement.strengthenedPost))
        }
    }

    val newOptype = restatementOpt.map{
      case _ : InterfaceContractRestatement0 => decl.decltype
      case restatement : AuxiliaryContractRestatement0 =>
        AuxiliaryOperation0(restatement.withInvariants, restatement.invariantNames, decl.decltype.threadId)
    }

    val newDecl0 = newOptype match {
      case None => decl
      case Some(x) => decl.copy(decltype = x)
    }
    // The contract field is copied only when the new contract differs, so a declaration without
    // changes is reused as is.
    val newDecl = if(newContractOpt != decl.contract) newDecl0.copy(contract = newContractOpt) else newDecl0
    transferPreInfos(decl, newDecl)
  }

  /**
   * Assigns preprog and location of from to to in place and returns to; when both are the same
   * object nothing changes.
   */
  private def transferPreInfos(from : Opdeclaration0, to : Opdeclaration0) : Opdeclaration0 = {
    to.preprog = from.preprog
    to.location = from.location
    to }

  //Removes cut assertions; labels are only kept if keepLabels is set
  def removeAssertions(prog : PExpr, keepLabels : Boolean) : PExpr = prog match {
    // A lone annotation is accepted only directly as one side of a composition, handled below; on
    // its own it throws.
    case Annotated(_, _, _, None) =>
      throw new Usererror(List(Prettyprint.xformat("Invalid lonely annotation ~A in removeAssertions", prog)))
    // Cut assertions are dropped. The annotation is kept only if it has a label and labels are
    // kept; otherwise only the rewritten body remains and the other assertions go with it.
    case Annotated(optlabel, optaction, assertionlist, Some(prg)) =>
      val rassertions = assertionlist.filterNot(_.anycutassertp)
      val rprg = removeAssertions(prg, keepLabels)
      (optlabel, keepLabels) match {
        case (Some(lbl), true) => Annotated(Some(lbl), optaction, rassertions, Some(rprg))
        case (_, _) => rprg
      }
    // Lone labels are rejected in every position, including inside compositions, where they reach
    // this case through recursion.
    case Labeled3(lbl, proc, optaction, sl, None) =>
      throw new Usererror(List(Prettyprint.xformat("Invalid lonely label ~A in removeAssertions", prog)))
    case Labeled3(lbl, proc, optaction, sl, Some(prg)) =>
      val rprg = removeAssertions(prg, keepLabels)
      if(keepLabels) Labeled3(lbl, proc, optaction, sl, Some(rprg)) else rprg

    // A trailing lone annotation survives if it still has assertions after dropping cuts, or a
    // label that is kept.
    case Comp(prog1, Annotated(optlabel, optaction, assertionlist, None)) =>
      val rassertions = assertionlist.filterNot(_.anycutassertp)
      val rprog = removeAssertions(prog1, keepLabels)
      if (!rassertions.isEmpty || (optlabel.nonEmpty && keepLabels))
        Comp(rprog, Annotated(optlabel, optaction, rassertions, None))
      else
        rprog
    // A leading annotation survives under the same condition; otherwise its optional body is
    // joined with the rest by mk_compound_pexpr2.
    case Comp(Annotated(optlabel, optaction, assertionlist, optprg), prog2) =>
      val rassertions = assertionlist.filterNot(_.anycutassertp)
      val optrprog1 = optprg.map(p => removeAssertions(p, keepLabels))
      val rprog2 = removeAssertions(prog2, keepLabels)

      if (rassertions.isEmpty && (optlabel.isEmpty || !keepLabels))
        ProgFct.mk_compound_pexpr2(optrprog1, rprog2)
      else
        Comp(Annotated(optlabel, optaction, rassertions, optrprog1), rprog2)
    case Comp(prog1, prog2) =>
      Comp(removeAssertions(prog1, keepLabels), removeAssertions(prog2, keepLabels))

    // The Atomic guard is left as is; only the body is rewritten.
    case Atomic(mt, bxp, prog1) => Atomic(mt, bxp, removeAssertions(prog1, keepLabels))
    case Skip => prog
    case Abort => prog
    case _ : Parasg1 => prog
    case Call(_, _) => prog
    // An else branch that rewrites to skip without having been skip is dropped, e.g. an unlabelled
    // annotation with only cut assertions around skip leaves no else branch.
    case ai : AnyIf =>
      val soptprog2 = ai.optprog2.map(removeAssertions(_, keepLabels))
      ai.AnyIf(ai.bxp,
        removeAssertions(ai.prog1, keepLabels),
        if(soptprog2 == Some(Skip) && ai.optprog2 != Some(Skip)) None else soptprog2)
    case While(bxp, prog1) =>
      While(bxp, removeAssertions(prog1, keepLabels))
    case let : AnyLet =>
      let.AnyLet(let.vdl, removeAssertions(let.prog, keepLabels))
    case choose : AnyChoose =>
      choose.AnyChoose(choose.choosevl, choose.simplebxp,
        removeAssertions(choose.prog, keepLabels),
        removeAssertions(choose.prog2, keepLabels))
    case por : AnyPor =>
      por.AnyPor(removeAssertions(por.prog1, keepLabels),
        removeAssertions(por.prog2, keepLabels))
    // Any other construct, such as Loop or parallel programs, throws Usererror.
    case _ => throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in removeAssertions", prog)))
  }

  //Restricts labels and annotations to the first statement of the labelled program
  def flattenLabels(prog : PExpr) : PExpr = prog match {
    // The label or annotation is attached to the first statement of its flattened body and the
    // remaining statements follow it unlabelled, e.g. a label around a; b; c becomes label(a); b;
    // c.
    case Annotated(optlab, optact, assertionlist, Some(prog)) =>
      // The pattern requires flatten_comp to return at least one statement.
      val (headProg :: tailProgs) = flattenLabels(prog).flatten_comp
      ProgFct.mk_comp(Annotated(optlab, optact, assertionlist, Some(headProg)) :: tailProgs)
    // Lone annotations are kept; lone labels match no case and throw below.
    case Annotated(optlab, optact, assertionlist, None) =>
      prog
    case Labeled3(label, proc, optaction, substlist, Some(prog)) =>
      val (headProg :: tailProgs) = flattenLabels(prog).flatten_comp
      ProgFct.mk_comp(Labeled3(label, proc, optaction, substlist, Some(headProg)) :: tailProgs)
    case Comp(prog1, prog2) =>
      Comp(flattenLabels(prog1), flattenLabels(prog2))
    case Atomic(mt, bxp, prog1) =>
      Atomic(mt, bxp, flattenLabels(prog1))
    case Skip => prog
    case Abort => prog
    case _ : Parasg1 => prog
    case Call(_, _) => prog
    case If0(bxp, prog1, optprog2) =>
      If0(bxp, flattenLabels(prog1), optprog2.map(flattenLabels))
    case Itlif0(bxp, prog1, optprog2) =>
      Itlif0(bxp, flattenLabels(prog1), optprog2.map(flattenLabels))
    case While(bxp, prog1) =>
      While(bxp, flattenLabels(prog1))
    case Let(vdl, prog1) =>
      Let(vdl, flattenLabels(prog1))
    case Itllet(vdl, prog1) =>
      Itllet(vdl, flattenLabels(prog1))
    case Choose(vl, bxp, prog1, prog2) =>
      Choose(vl, bxp, flattenLabels(prog1), flattenLabels(prog2))
    case Itlchoose(vl, bxp, prog1, prog2) =>
      Itlchoose(vl, bxp, flattenLabels(prog1), flattenLabels(prog2))
    case Por(prog1, prog2) =>
      Por(flattenLabels(prog1), flattenLabels(prog2))
    case Itlpor(prog1, prog2) =>
      Itlpor(flattenLabels(prog1), flattenLabels(prog2))
    // Every other construct, including lone labels, throws Usererror.
    case _ => throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in removeAssertions", prog)))
  }

  /**
   * Removes from each Atomic guard the conjuncts that eql_mod_ac matches against one of the
   * established guards, treating the guard as a disjunction of conjunctions. Bodies of Atomic
   * blocks are not visited.
   */
  def removeEstablishedGuards(prog : PExpr, establishedGuards : List[Expr]) : PExpr = prog match {
    case Skip => prog
    case Abort => prog
    case Atomic(mt, guard, aprog) =>
      //The guard is split into disjuncts of conjuncts
      val disjuncts = guard.split_disjunction
      // Example: with established guard g, the guard (a ∧ g) ∨ b has disjuncts a ∧ g and b, which
      // become a and b, giving a ∨ b; a disjunct whose conjuncts all vanish becomes true.
      val reducedDisjuncts = disjuncts.map{disj =>
        val conjuncts = disj.split_conjunction
        val remaining = conjuncts.filterNot(guard => establishedGuards.exists {_.eql_mod_ac(guard)})
        remaining.foldRight[Expr](GlobalSig.true_op) {FormulaFct.mk_t_f_con_simp}
      }

      // An unchanged disjunct list keeps the original program object.
      if(reducedDisjuncts == disjuncts) {
        prog
      } else {
        // Disjuncts are joined again starting from false with the simplifying disjunction
        // constructor.
        val newguard = reducedDisjuncts.foldRight[Expr](GlobalSig.false_op) {FormulaFct.mk_t_f_dis_simp}
        Atomic(mt, newguard, aprog)
      }

    case _ : Parasg1 => prog
    case Comp(prog1, prog2) =>
      Comp(removeEstablishedGuards(prog1, establishedGuards), removeEstablishedGuards(prog2, establishedGuards))
    case If0(bxp, prog1, optprog2) =>
      If0(bxp, removeEstablishedGuards(prog1, establishedGuards), optprog2.map(removeEstablishedGuards(_, establishedGuards)))
    case Itlif0(bxp, prog1, optprog2) =>
      Itlif0(bxp, removeEstablishedGuards(prog1, establishedGuards), optprog2.map(removeEstablishedGuards(_, establishedGuards)))
    case Call(_, _) => prog
    case While(bxp, prog1) =>
      While(bxp, removeEstablishedGuards(prog1, establishedGuards))
    case Let(vdl, prog1) =>
      Let(vdl, removeEstablishedGuards(prog1, establishedGuards))
    case Choose(vl, bxp, prog1, prog2) =>
      Choose(vl, bxp, removeEstablishedGuards(prog1, establishedGuards), removeEstablishedGuards(prog2, establishedGuards))
    case Por(prog1, prog2) =>
      Por(removeEstablishedGuards(prog1, establishedGuards), removeEstablishedGuards(prog2, establishedGuards))
    case Itlchoose(vl, bxp, prog1, prog2) =>
      Itlchoose(vl, bxp, removeEstablishedGuards(prog1, establishedGuards), removeEstablishedGuards(prog2, establishedGuards))
    case Itllet(vdl, prog1) =>
      Itllet(vdl, removeEstablishedGuards(prog1, establishedGuards))
    case Itlpor(prog1, prog2) =>
      Itlpor(removeEstablishedGuards(prog1, establishedGuards), removeEstablishedGuards(prog2, establishedGuards))
    case Itlwhile(bxp, prog1) =>
      Itlwhile(bxp, removeEstablishedGuards(prog1, establishedGuards))

    case Annotated(lb, action, assertionlist, Some(prog1)) =>
      Annotated(lb, action, assertionlist, Some(removeEstablishedGuards(prog1, establishedGuards)))
    case Annotated(lb, action, assertionlist, None) => prog

    case Labeled3(lb, proc, action, substlist, Some(prog1)) =>
      Labeled3(lb, proc, action, substlist, Some(removeEstablishedGuards(prog1, establishedGuards)))
    case Labeled3(lb, proc, action, substlist, None) => prog
    // All remaining constructs throw Usererror.
    case _ : Precall | _ : Pstar | _ : ReturnProg | _ : Throw0 | _ : TryCatch | _ : When =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
    case _ : Bcall | _ : Exprprog | _ : Forall | _ : Loop | Pblocked =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
    case _ : Rpar | _ : Apar | _ : Spar | _ : Await | _ : IntPar =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
  }

  /**
   * Maps each procedure declared in the given subspecifications to its declaration; declarations
   * whose procdecl is not a Procdecl are skipped, and with toMap a later duplicate wins.
   */
  def getSubspecDeclarations(subspecs : List[Spec]) : Map[Proc, Procdecl] = {
    subspecs.flatMap {_.specdecls}.map(_.declprocdecl).filterType[Procdecl]
            .map(procdecl => (procdecl.proc, procdecl)).toMap
  }

  /**
   * Renames only symbols beginning with the old name followed by an underscore, e.g. with old name
   * A and new name B, A_push becomes B_push while Ax_push stays. The renamed procedure is
   * registered with GlobalSig.add_cached_entry, and its result is returned.
   */
  def renameProcedure(proc: Proc, oldasmname: Symbol, newasmname: Symbol): Proc = {
    if (proc.procsym.name.startsWith(oldasmname.name + "_")) {
      val newname = newasmname.name + "_" + proc.procsym.name.drop(oldasmname.name.length+1)
      GlobalSig.add_cached_entry(proc.copy(procsym = Symbol(newname)))
    } else
      proc
  }

  /**
   * Only programs are handled; an Expr or PAp reaches ??? and throws NotImplementedError.
   */
  def renameProcedures(pe: PExpr, renaming : Map[Proc, Proc], rewrite : Map[Proc, Apl => Apl]): PExpr = {
    pe match {
      case prog: Prog => renameProceduresProg(prog, renaming, rewrite)
      case expr: Expr => ???
      case pap: PAp => ???
    }
  }

  /**
   * Replaces procedures in calls and labels according to renaming and rewrites call arguments with
   * rewrite; procedures missing from either map are left unchanged.
   */
  def renameProceduresProg(alpha: Prog, renaming: Map[Proc,Proc], rewrite : Map[Proc, Apl => Apl]): Prog = {
    // Atomic guards may contain programs inside Sdiae; the walk descends only through implications
    // and conjunctions, so an Sdiae under any other connective is left as is.
    def renameInGuard(guard : Expr) : Expr = guard match {
      case Imp(expr0, expr1) =>
        Imp(renameInGuard(expr0), renameInGuard(expr1))
      case Con(expr0, expr1) =>
        Con(renameInGuard(expr0), renameInGuard(expr1))
      case Sdiae(prog, fma, e) =>
        Sdiae(renameProcedures(prog, renaming, rewrite), renameInGuard(fma), e)
      case _ => guard
    }

    alpha match {
      case Skip => alpha
      case Abort => alpha
      case _ : Parasg1 => alpha
      case Comp(prog1, prog2) =>
        Comp(renameProcedures(prog1, renaming, rewrite), renameProcedures(prog2, renaming, rewrite))
      // The eq checks reuse the original case and match objects when renaming produced the same
      // objects.
      case MatchProg(xov, matchcases) =>
        val rmatchcases = Primitive.smapcar({ mc: MatchCase =>
          val rprg = renameProcedures(mc.prog, renaming, rewrite)
          if (rprg eq mc.prog) mc else MatchCase(mc.matchPat, rprg)
        }, matchcases)
        if (matchcases eq rmatchcases) alpha else MatchProg(xov, rmatchcases)

      case ai : AnyIf =>
        ai.AnyIf_noeqcheck(ai.bxp, renameProcedures(ai.prog1, renaming, rewrite),
                           ai.optprog2.map {renameProcedures(_, renaming, rewrite)})
      case let : AnyLet =>
        let.AnyLet_noeqcheck(let.vdl, renameProcedures(let.prog, renaming, rewrite))
      case choose : AnyChoose =>
        choose.AnyChoose_noeqcheck(choose.choosevl, choose.simplebxp,
                                   renameProcedures(choose.prog, renaming, rewrite),
                                   renameProcedures(choose.prog2, renaming, rewrite))
      case Atomic(mt, bxp, prog) =>
        Atomic(mt, renameInGuard(bxp), renameProcedures(prog, renaming, rewrite))
      case por : AnyPor =>
        por.AnyPor_noeqcheck(renameProcedures(por.prog1, renaming, rewrite),
                             renameProcedures(por.prog2, renaming, rewrite))
      case aw : AnyWhile =>
        aw.AnyWhile_noeqcheck(aw.bxp, renameProcedures(aw.prog, renaming, rewrite))
      case Call(proc, apl) =>
        val newproc = renaming.getOrElse(proc, proc)
        // Argument lists change only for procedures with an entry in rewrite; renameProcedures
        // above passes an empty map, so arguments stay as they are there.
        val newapl = rewrite.getOrElse(proc, (apl1 : Apl) => apl1)(apl)
        Call(newproc, newapl)
      case Annotated(lb, annotation, assertionlist, Some(prog)) =>
        Annotated(lb, annotation, assertionlist, Some(renameProcedures(prog, renaming, rewrite)))
      case Annotated(_, _, _, None) => alpha
      // A label names its procedure too, so it is renamed along with the calls.
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        val newproc = renaming.getOrElse(proc, proc)
        val newOptProg = optProg.map(renameProcedures(_, renaming, rewrite))
        Labeled3(label, newproc, optaction, substlist, newOptProg)
      case _ : Pstar | _ : Throw0 | _ : TryCatch | _ : When =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _ : Bcall | _ : Exprprog | _ : Forall | _ : Loop | Pblocked | _ : Precall | _ : ReturnProg =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _ : AnyPar | _ : Await | _ : IntPar =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _ : ReturnAsg => throw Typeerror("Illegal program in renameProcedures")
    }
  }

  /**
   * Same dispatch as renameProcedures: only programs are handled, while Expr and PAp throw
   * NotImplementedError.
   */
  private def rewriteCalls(pe : PExpr,
                           rewrites : Map[Proc, (Proc, Fpl, Apl => Apl)]) : PExpr = {
    pe match {
      case prog : Prog => rewriteCallsProg(prog, rewrites)
      case expr : Expr => ???
      case pap : PAp => ???
    }
  }

  /**
   * For each call to a procedure in rewrites, it replaces the callee with the new procedure and
   * filters the actual parameters with the stored function; the Fpl part of each entry is not used
   * here. Atomic guards are left unchanged.
   */
  private def rewriteCallsProg(alpha : Prog, rewrites : Map[Proc, (Proc, Fpl, Apl => Apl)]) : Prog = {
    alpha match {
      case Skip => alpha
      case Abort => alpha
      case _ : Parasg1 => alpha

      case Call(proc, apl) =>
        rewrites.get(proc) match {
          case None => alpha
          case Some((newproc, _, rewriteaplfun)) =>
            Call(newproc, rewriteaplfun(apl))
        }

      case aw : AnyWhile =>
        // The condition is cast to Expr; the cast throws ClassCastException if it is not an Expr.
        val bxp = aw.bxp.asInstanceOf[Expr]
        aw.AnyWhile_noeqcheck(bxp, rewriteCalls(aw.prog, rewrites))
      case ai : AnyIf =>
        val bxp = ai.bxp.asInstanceOf[Expr]
        ai.AnyIf_noeqcheck(bxp, rewriteCalls(ai.prog1, rewrites), ai.optprog2.map(rewriteCalls(_, rewrites)))
      case choose : AnyChoose =>
        choose.AnyChoose_noeqcheck(choose.choosevl, choose.simplebxp,
                                   rewriteCalls(choose.prog, rewrites), rewriteCalls(choose.prog2, rewrites))
      case Comp(prog1, prog2) =>
        Comp(rewriteCalls(prog1, rewrites), rewriteCalls(prog2, rewrites))
      case MatchProg(xov, matchcases) =>
        val rmatchcases = Primitive.smapcar({ mc : MatchCase =>
          val rprg = rewriteCalls(mc.prog, rewrites)
          if (rprg eq mc.prog) mc else MatchCase(mc.matchPat, rprg) }, matchcases)
        if (matchcases eq rmatchcases) alpha else MatchProg(xov, rmatchcases)
      case por : AnyPor =>
        por.AnyPor_noeqcheck(rewriteCalls(por.prog1, rewrites), rewriteCalls(por.prog2, rewrites))
      case Atomic(mt, bxp, prog) =>
        Atomic(mt, bxp, rewriteCalls(prog, rewrites))
      case let : AnyLet =>
        let.AnyLet_noeqcheck(let.vdl, rewriteCalls(let.prog, rewrites))

      case Annotated(lab, annotation, assertionlist, Some(prog)) =>
        Annotated(lab, annotation, assertionlist, Some(rewriteCalls(prog, rewrites)))
      case Annotated(lab, annotation, assertionlist, None) => alpha
      case Labeled3(label, proc, optaction, substlist, Some(prog)) =>
        Labeled3(label, proc, optaction, substlist, Some(rewriteCalls(prog, rewrites)))
      case Labeled3(label, proc, optaction, substlist, None) => alpha

      case _ : Pstar | _ : Throw0 | _ : TryCatch | _ : When =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _ : Bcall | _ : Exprprog | _ : Forall | _ : Loop | Pblocked | _ : Precall | _ : ReturnProg =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _ : AnyPar | _ : Await | _ : IntPar =>
        throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _ : ReturnAsg =>
        throw Typeerror("Illegal program in rewriteCalls")
    }
  }

  /**
   * Unless CompleteState is set, removes from every procedure those formal parameters that are
   * state variables and that no procedure reachable from it in the call graph uses in its
   * precondition or program. Procedure types, formal parameter lists and all call sites are
   * adjusted at the same positions. Returns the rewritten declarations and the new procedure of
   * each declaration, in declaration order.
   */
  private def removeSuperfluousVariables(statevars : List[Xov], decls : List[Opdeclaration0],
                                         options : List[DataASMOption]) : (List[Opdeclaration0], List[Proc]) = {

    if(options.contains(CompleteState))
      (decls, decls.map {_.declprocdecl.proc})
    else {
      // Only procedures declared here become nodes, and calls to any other procedure add no edge.
      val callgraph = new MultiGraph[Proc, GenericEdge[Proc]]
      decls.foreach {decl =>
        callgraph.add(decl.declprocdecl.proc)
      }
      decls.foreach {decl =>
        decl.declprocdecl.prog.get_procnames.foreach {proc =>
          if(callgraph.contains(proc))
            callgraph.add(new DefaultEdge(decl.declprocdecl.proc, proc))
        }
      }

      val rewrites = decls.map {decl =>
        val reachable = callgraph.reachableNodes(Set(decl.declprocdecl.proc)).toList
        val usedVars = reachable.flatMap {proc =>
          // find(...).get cannot fail, since every node of the graph came from one of these
          // declarations.
          val decl = decls.find(_.declprocdecl.proc == proc).get
          // The used variables of a procedure are the free variables of its precondition together
          // with all variables of its program.
          Primitive.detunion_eq(decl.pre.free , decl.declprocdecl.prog.allvars)
        }

        val oldProc = decl.declprocdecl.proc
        val oldFpl = decl.declprocdecl.fpl
        val (oldFvalueparams, oldFvarparams, oldFoutparams) = (oldFpl.fvalueparams, oldFpl.fvarparams, oldFpl.foutparams)
        // Example: with formals s and n, s a state variable and n not, and s unused in every
        // reachable procedure, superfluous is [s]; n is never removed, since only state variables
        // qualify.
        val superfluous = Primitive.detdifference_eq(Primitive.detintersection_eq(oldFpl.allparams, statevars), usedVars)

        def filter(xov : Xov) = !superfluous.contains(xov)
        def filter2(pair : (Any, Xov)) = filter(pair._2)

        val ProcType(oldModeVal, oldModeVar, oldModeOut, resType) = oldProc.proctype
        // Mode lists are paired with formals by position, so a parameter and its mode are removed
        // together; zip stops at the shorter list.
        val (newModeVal, _) = oldModeVal.zip(oldFvalueparams).filter(pair => filter2(pair)).unzip
        val (newModeVar, _) = oldModeVar.zip(oldFvarparams).filter(pair => filter2(pair)).unzip
        val (newModeOut, _) = oldModeOut.zip(oldFoutparams).filter(pair => filter2(pair)).unzip
        // The procedure with its reduced type is registered in the global cache.
        val newProc = GlobalSig.add_cached_entry(
          oldProc.copy(proctype = ProcType(newModeVal, newModeVar, newModeOut, resType)))

        val newFpl = Fpl(oldFvalueparams.filter({filter(_)}),
                         oldFvarparams.filter({filter(_)}),
                         oldFoutparams.filter({filter(_)}))
        // A call's actual parameters are filtered at the same positions, e.g. a call with actuals
        // t, 3 for formals s, n keeps only 3.
        val rewriteAplFct : Apl => Apl = {apl =>
          val (newVals, _) = apl.avalueparams.zip(oldFvalueparams).filter(pair => filter2(pair)).unzip
          val (newVars, _) = apl.avarparams.zip(oldFvarparams).filter(pair => filter2(pair)).unzip
          val (newOuts, _) = apl.aoutparams.zip(oldFoutparams).filter(pair => filter2(pair)).unzip
          Apl(newVals, newVars, newOuts)
        }
        (oldProc, (newProc, newFpl, rewriteAplFct))
      }

      val rewriteMap = rewrites.toMap

      val newProcs = rewrites.map({_._2._1})
      val newDecls = decls.map {decl => rewriteDeclaration(decl, {case Procdecl(proc, _, prog) =>
        // rewriteMap holds an entry for every declaration, so the lookup succeeds for each
        // procedure defined here.
        val (newProc, newFpl, _) = rewriteMap(proc)
        Procdecl(newProc, newFpl, rewriteCalls(prog, rewriteMap))
      })}
      (newDecls, newProcs)
    }
  }

  /**
   * Only programs are handled; an Expr or PAp throws NotImplementedError.
   */
  def assertAtomicGuards(pe : PExpr, atomicGuards : List[Expr]): PExpr = {
    pe match {case prog : Prog => assertAtomicGuardsProg(prog, atomicGuards)
      case expr : Expr => ???
      case pap : PAp => ???
    }
  }

  /**
   * Inserts, in front of each Atomic, a cut assertion of those guard conjuncts that eql_mod_ac
   * matches among atomicGuards. Bodies of Atomic blocks and calls are not visited.
   */
  def assertAtomicGuardsProg(alpha : Prog, atomicGuards : List[Expr]) : Prog = alpha match {
    case Call(_, _) => alpha
    case Atomic(_, guard, _) =>
      val conjuncts = guard.split_conjunction
      // Example: guard a ∧ g with atomicGuards [g] yields an assertion of g before the Atomic;
      // when no conjunct matches, the conjunction is true and nothing is inserted.
      val assertable = conjuncts.filter(guard => atomicGuards.exists {_.eql_mod_ac(guard)})
      val assertFma = FormulaFct.mk_t_f_conjunction(assertable)
      if(!assertFma.truep) {
        Comp(Assert.mkgencutassertprog(assertFma), alpha)
      } else {
        alpha
      }
    case Comp(prog1, prog2) => Comp(assertAtomicGuards(prog1, atomicGuards), assertAtomicGuards(prog2, atomicGuards))
    case MatchProg(xov, matchcases) =>
      val rmatchcases = Primitive.smapcar({ mc: MatchCase =>
        val rprg = assertAtomicGuards(mc.prog, atomicGuards)
        if (rprg eq mc.prog) mc else MatchCase(mc.matchPat, rprg)
      },  matchcases)
      if (matchcases eq rmatchcases) alpha else MatchProg(xov, rmatchcases)
    case aw : AnyWhile =>
      aw.AnyWhile_noeqcheck(aw.bxp, assertAtomicGuards(aw.prog, atomicGuards))
    case ai : AnyIf =>
      ai.AnyIf_noeqcheck(ai.bxp, assertAtomicGuards(ai.prog1, atomicGuards),
                         ai.optprog2.map(assertAtomicGuards(_, atomicGuards)))
    case let : AnyLet =>
      let.AnyLet_noeqcheck(let.vdl, assertAtomicGuards(let.prog, atomicGuards))
    case choose : AnyChoose =>
      choose.AnyChoose_noeqcheck(choose.choosevl, choose.simplebxp,
                                 assertAtomicGuards(choose.prog, atomicGuards),
                                 assertAtomicGuards(choose.prog2, atomicGuards))

    case por : AnyPor =>
      por.AnyPor_noeqcheck(assertAtomicGuards(por.prog1, atomicGuards),
                           assertAtomicGuards(por.prog2, atomicGuards))
    case Annotated(lb, annotation, assertionlist, Some(prog)) =>
      Annotated(lb, annotation, assertionlist, Some(assertAtomicGuards(prog, atomicGuards)))
    case Annotated(lb, annotation, assertionlist, None) => alpha
    case Skip => alpha
    case Abort => alpha
    case _ : Parasg1 => alpha
    case Labeled3(label, proc, optaction, substlist, Some(prog)) =>
      Labeled3(label, proc, optaction, substlist, Some(assertAtomicGuards(prog, atomicGuards)))

    case Labeled3(label, proc, optaction, substlist, None) => alpha
    case _ : Pstar | _ : Throw0 | _ : TryCatch | _ : When =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
    case _ : Bcall | _ : Exprprog | _ : Forall | _ : Loop | Pblocked | _ : Precall | _ : ReturnProg =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
    case _ : AnyPar | _ : Await | _ : IntPar =>
      throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
    case _ : ReturnAsg => throw Typeerror("Illegal program in assertAtomicGuards")
  }

  /**
   * Relabels the program with ProgLabelling.labelProg, using the prefix stored for the procedure
   * symbol, the procedure and all its formal parameters. If the symbol has no entry or no prefix,
   * a message goes to standard output and the declaration is kept as it is.
   */
  def labelConcurrentDeclaration(decl : Opdeclaration0, lblPrefixes : Map[Symbol, Option[String]],
                                 lbloptions : LabelOptions) : Opdeclaration0 = {
    val f : (Procdecl => Procdecl) = {case procdecl @ Procdecl(proc , fpl, prog) =>
      if(lblPrefixes.contains(proc.procsym) && lblPrefixes(proc.procsym).isDefined) {
        val lprog = ProgLabelling.labelProg(prog, lblPrefixes(proc.procsym).get, proc, fpl.allparams, lbloptions)
        Procdecl(proc, fpl, lprog)
      } else {
        println(Prettyprint.xformat("Could not find an unique label prefix for procedure ~A. Re-labelling of reduced declaration will be skipped.",
          procdecl.proc))
        procdecl
      }
    }
    rewriteDeclaration(decl, f)
  }

  /**
   * Only the first option answering keeplabelp is used, and only a KeepLabels option with a
   * non-empty list has any effect. Invariants turns invariant assertions into assumed invariant
   * assertions. Cuts turns establish assertions into assumptions and keeps existing assumptions.
   * Everything else is dropped, and a label range left without assertions is omitted.
   */
  private def extractKeptAssertions(options : List[DataASMReductionOption], specname : String,
                                    establishedAssertions : List[LabelRangedAssertions0]) : List[LabelRangedAssertions0] = {
    def convertLabelAssertions(labelAsserts : LabelRangedAssertions0, keepInvs : Boolean,
                               keepEstablishedCuts : Boolean): Option[LabelRangedAssertions0] = {
      val LabelRangedAssertions0(_, _, labelranges, assertions) = labelAsserts
      val convertedAssertions = assertions.flatMap {_ match {
        case InvariantAssertion(scope, invariant, exceptions, optwfbound) if keepInvs =>
          List(AssumeInvariantAssertion(scope, invariant, exceptions, optwfbound))
        case EstablishAssertion(scope, cutfma) if keepEstablishedCuts =>
          List(AssumeAssertion(scope, cutfma))
        case assume : AssumeAssertion if keepEstablishedCuts =>
          List(assume)
        case _ => Nil
      }}

      if(convertedAssertions.isEmpty)
        None
      else
        // Kept assertions are attributed to the new specification name, with an empty second field
        // and the original label ranges.
        Some(LabelRangedAssertions0(specname, "", labelranges, convertedAssertions))
    }

    val keepOption = options.find(_.keeplabelp)
    keepOption match {
      case Some(KeepLabels(ail)) if ail != Nil =>
        val keepInvs = ail.contains(Invariants)
        val keepCuts = ail.contains(Cuts)
        establishedAssertions.flatMap {convertLabelAssertions(_, keepInvs, keepCuts)}
      case _ => Nil
    }
  }
}
