/*
 * Turns parsed pre-structures into checked data ASM specifications of four kinds: plain,
 * refinement, renaming and reduced. Every state formula is type-inferred against a state
 * environment built from the declared variables, and misuse is rejected with Typeerror or
 * Parsererror carrying a source location. make_dataasmspec runs a fixed pipeline: infer and
 * cross-check state variables, validate submachines, type the ASM through check_predataasmtype,
 * build and check declarations (optionally adding ghost-free copies), assemble crash and
 * initialization data, add ownership to concurrent procedures, split theorems, and finally call
 * mkdataasmspec. The other builders unwrap their base ASM, run narrower checks and hand off to
 * Refinement, Renaming or Reduced.
 */
package kiv.dataasm

import kiv.dataasm.ProofObligations.{find_concurrent_procs, mkdataasmspec}
import kiv.dataasm.reductions.Reduced
import kiv.dataasm.refinement.Refinement
import kiv.expr.{Expr, Lambda, NamedExpr, Op, PAp, PExpr, Type, Xov}
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.FormulaFct.mk_t_f_equiv
import kiv.expr.OpXovConstrs.mkcachedop
import kiv.lemmabase.FindBaseContracts
import kiv.parser.{GeneratedOwnershipPredicate, GivenOwnershipPredicate, Machine, NamedPreExpr, NoOwnershipPredicate, Parse,
  PreASMDeclsWithAssertions, PreASMOwnedBy, PreAnyXov, PreAuxiliaryContractRestatement, PreConcurrentDataASM,
  PreContractRestatement, PreCrashSpecification, PreDataASMOption, PreDataASMRenaming, PreDataASMType, PreDeadlockFreedom,
  PreExpr, PreGhoststateMovers, PreInterfaceContractRestatement, PreLabAssertion, PreLockFreedom, PreMorphism,
  PreNoTerminationCriterion, PrePolyXov, PreSequentialDataASM, PreSignature, PreTheorem, PreTheorems, Prevarren,
  SpecAndLocation, StringAndLocation, SymbolAndLocation, ZeroLocation}
import kiv.printer.Prettyprint.{xformat, xpp}
import kiv.prog.{Abort, Annotated, AnyChoose, AnyIf, AnyLet, AnyPar, AnyPor, AnyWhile, Atomic, AuxiliaryContractRestatement0,
  AuxiliaryOperation0, Await, Bcall, Call, Comp, ContractRestatement, DefaultHandler, Exprprog, Forall,
  InitializationOperation, IntPar, InterfaceContractRestatement0, Labeled3, Loop, MatchCase, MatchProg, NoMover, OpHandler,
  Opdeclaration0, OpdeclsWithAssertions, Parasg1, Pblocked, Precall, Prog, RecoveryOperation, ReturnAsg, ReturnProg, Skip,
  Throw0, TryCatch, UnaryProg}
import kiv.proof.Seq
import kiv.signature.{Csignature, GlobalSig, Signature}
import kiv.signature.DefNewSig.new_static_xov_list
import kiv.spec.{ConcurrentDataASM, CrashSpecification, DataASMReductionOption, DataASMReductionSpec6, DataASMRenamingSpec,
  DataASMSpec7, DataASMType, DeadlockFreedom, LabelRangedAssertions0, LockFreedom, NoTerminationCriterion, ProcOrProgMapping,
  ProcRestricted, ReducedDataASMSpec, SequentialDataASM, Spec, Theorem, Varren}
import kiv.spec.DataASMOptions.AtomicDeclarations
import kiv.spec.MorphismConstrs.mkvarren
import kiv.util.{Parsererror, Typeerror, Usererror}
import kiv.util.Primitive.{detdifference_eq, detintersection_eq, set_equal}
import kiv.util.ScalaExtensions._

/**
 * The self-type means this trait can only be mixed into a Parse, and `this` is handed on as such
 * to Declarations. The inference helpers called without qualification below are used through that
 * self-type.
 */
trait DataASMParserActions {
   this: Parse =>

  /**
   * Builds the spec in stages, and the order matters: variable overlaps are rejected before the
   * submachine checks run, the ASM type must be typed before Declarations is created, and
   * ghost-free copies are added before the clash checks. Generated ownership operators, variables
   * and axioms from check_predataasmtype are added to the signature comments and the axiom list.
   * An initialization procedure is mandatory and at most one recovery procedure is allowed.
   * presignature has a default and is not read in this method.
   */
  def make_dataasmspec(specname : String,asmname : Symbol,specloclist : List[SpecAndLocation],speccomment : String,
                       csignature : Csignature,preaxiomlist : List[PreTheorem],presubmachinelist : List[SymbolAndLocation],
                       pretheoremlist : List[PreTheorem],preoptions : List[PreDataASMOption],
                       prestatevars : List[PreAnyXov], prelocalstatevars : List[PreAnyXov], preghoststatevars : List[PreAnyXov],
                       prethreadid : Option[PreAnyXov], predataasmtype : PreDataASMType, precrashspec : PreCrashSpecification,
                       rawpreopprocdeclsWA : List[PreASMDeclsWithAssertions], contractFinding : FindBaseContracts,
                       presignature : Option[PreSignature] = None) : Spec = {

    // Each pre-variable is inferred separately into a typed Xov. Later steps compare variables
    // with contains and detintersection_eq, so the same declaration must infer to an equal Xov
    // every time.
    val threadid = prethreadid.map(infer_xov)
    val statevars = prestatevars.map(infer_xov)
    val localstatevars = prelocalstatevars.map(infer_xov)
    val inferredGhoststatevars = preghoststatevars.map(infer_xov)

    // the thread id counts as ghost state unless it is a global state variable
    val ghoststatevars = threadid match {
      // Example: if the thread id is also listed as a global state variable, the ghost list stays
      // as declared; otherwise the thread id is appended to the end of it.
      case None => inferredGhoststatevars
      case Some(tid) => if(statevars.contains(tid)) inferredGhoststatevars else inferredGhoststatevars :+ tid
    }

    // Reports every variable declared both global and local. The error location comes from the
    // first global pre-variable with the same symbol and is None if that pre-variable carries no
    // location.
    val localGlobalIntersection = detintersection_eq(statevars, localstatevars)
    val localGlobalErr = for(v <- localGlobalIntersection) yield {
      val errStr = xformat("The variable ~A is a local and a global state variable.", v)
      val errLoc = prestatevars.find(_.xovsym == v.xovsym).flatMap(_.location)
      (errStr, errLoc)
    }

    // Because the thread id is only appended to the ghost list when it is not global, the thread
    // id alone never triggers this overlap error.
    val ghostGlobalIntersection = detintersection_eq(statevars, ghoststatevars)
    val ghostGlobalErr = for(v <- ghostGlobalIntersection) yield {
      val errStr = xformat("The variable ~A is a ghost state and a global state variable.", v)
      val errLoc = prestatevars.find(_.xovsym == v.xovsym).flatMap(_.location)
      (errStr, errLoc)
    }

    // If the thread id is declared as a local state variable but not as a global one, it was
    // appended to the ghost list above, so it is reported here as ghost and local.
    val ghostLocalIntersection = detintersection_eq(localstatevars, ghoststatevars)
    val ghostLocalErr = for(v <- ghostLocalIntersection) yield {
      val errStr = xformat("The variable ~A is a ghost state and a local state variable.", v)
      val errLoc = prelocalstatevars.find(_.xovsym == v.xovsym).flatMap(_.location)
      (errStr, errLoc)
    }

    // Only concurrent ASMs forbid static state: any non-flexible variable in the global, local or
    // ghost lists, including an appended thread id, yields an error. Sequential ASMs contribute no
    // errors. The location is searched over all three pre-variable lists.
    val staticStateErr = predataasmtype match {
      case _ : PreSequentialDataASM => Nil
      case _ : PreConcurrentDataASM =>
        val staticstate = (statevars ++ localstatevars ++ ghoststatevars).filter(!_.flexiblep)
        for(v <- staticstate) yield {
          val errStr = xformat("Static (local/ghost) state variable ~A is not allowed in a concurrent data ASM.", v)
          val errLoc = (prestatevars ++ prelocalstatevars ++ preghoststatevars).find(_.xovsym == v.xovsym).flatMap(_.location)
          (errStr, errLoc)
        }
    }

    // The four error lists are collected first and thrown together in one Typeerror, so the user
    // sees every overlap and static-state problem at once rather than only the first.
    val errs = localGlobalErr ::: ghostGlobalErr ::: ghostLocalErr ::: staticStateErr
    if (!errs.isEmpty) throw new Typeerror(errs)

    // Derived from the pre-type rather than the typed ASM type, because this flag is needed by
    // Declarations before any ghost or ownership processing happens.
    val concurrentp = predataasmtype.isInstanceOf[PreConcurrentDataASM]
    // The match is run only for its check. Every variable named as a ghost mover must infer to a
    // member of ghoststatevars, which may include an appended thread id. Every option, mover or
    // not, is then converted by toDataASMOption, so the resulting list keeps the input order.
    val options = preoptions.map { opt => opt match {
      case PreGhoststateMovers(ghostvars) => for(pxov <- ghostvars) {
        val xov = infer_xov(pxov)
        if(!ghoststatevars.contains(xov))
          throw Typeerror(xformat("Only ghost state variables can be declared as ghost movers, but ~A is not.", xov), pxov.location)
      }
      case _ =>
    }; opt.toDataASMOption}

    // Source locations are dropped here. Later error messages about imported specs therefore carry
    // no spec location.
    val speclist = specloclist.map(_.spec)

    //////////////////////////// Handle submachines ////////////////////////////
    val submachines = new Submachines(asmname, specloclist, statevars, localstatevars, ghoststatevars, threadid)
    // The submachine checks are called only for their effect and keep no result. They run before
    // any declaration is built, so a bad supermachine option or overlapping state stops parsing
    // early.
    submachines.checkSupermachineOptions(options)
    submachines.checkDisjointnessOfState()
    submachines.checkFinal()
    submachines.checkSynchronized()
    submachines.checkThreadIds()

    // This check follows the submachine checks. The same option is read again during ownership
    // rewriting, where it wraps whole procedure bodies in Atomic.
    if(options.contains(AtomicDeclarations) && !predataasmtype.isConcurrent)
      throw Typeerror(xformat("Option for atomic procedure declarations is set but ASM '~A' is not concurrent.", asmname))

    val submachineSpecs = submachines.submachines
    // spec2machine_safe converts each submachine spec into a Machine. These Machines are the lists
    // that inferAtomicSubmachineCalls and Ownership search for interface procedures.
    val submachineMachines = submachineSpecs.map(Machine.spec2machine_safe(_))
    val submachineInterfacePls = submachines.getInterfaceProcPls
    val submachineState = submachines.getCombinedStateWithoutTid
    // The inference order is thread id first, then global, local and ghost pre-variables, all
    // starting from an empty environment and a single empty substitution. The global full state of
    // the submachines is then added, deduplicated, so that formulas of this ASM may mention
    // submachine variables by their symbol.
    val (stateenv, stateSubstlist) = {
      val (stateenv0, stateSubstlist0, _) = inferExprs(Map(), List(Map()), prethreadid.toList ++ prestatevars ++ prelocalstatevars ++ preghoststatevars)
      // the global state of the submachines is added to the state environment
      val stateenv = stateenv0 ++ submachineSpecs.flatMap(_.globalFullState).distinct.map(xov => (xov.xovsym, xov.typ.typetopretype))
      // The substitution list from the first inference is kept unchanged. The third result of
      // inferExprs is not needed and is discarded above.
      val stateSubstlist = stateSubstlist0
      (stateenv, stateSubstlist)
    }

    // Contains this ASM's own state plus the submachine state without the thread id, with
    // duplicates removed. It is used only by the call analysis that feeds the ownership rewriting.
    val allstatevarlist = (statevars ++ localstatevars ++ ghoststatevars ++ submachineState).distinct

    ////////////////////////////////////////////////////////////////////////////

    val subdecls = submachineSpecs.flatMap(_.decllist.filterType[Opdeclaration0])

    // Collects the variables already known to the signature and the imported specs.
    // check_predataasmtype passes them to new_static_xov_list so that fresh predicate parameters
    // do not reuse any of these names.
    val specvars =
      (csignature.varcommentlist.map(_._1) ++ speclist.flatMap(_.specsignature.varlist)).distinct

    // The signatures are folded left with rawsignature_union, starting from the parsed signature.
    // With no imported specs the result is just csignature.csigtosig.
    val specsig =
      speclist.map(_.specsignature).foldLeft(csignature.csigtosig)(_ rawsignature_union _)

    // The global state variables fill the localState parameter here and the submachine state fills
    // subState. The three generated lists are non-empty only for concurrent ASMs that declare
    // generated ownership predicates.
    val (dataasmtype1,newops1,newvars1,newaxioms1) = check_predataasmtype(predataasmtype,
      threadid,statevars,ghoststatevars,submachineState,stateenv,stateSubstlist,specvars,speclist,specsig)

    // New invariant names must be pairwise distinct and must not reuse any invariant or
    // established-invariant name of any submachine.
    checkInvariantNames(predataasmtype.namedInvariants, submachineSpecs)

    // One list of label assertions per declaration group, in the same order as
    // rawpreopprocdeclsWA, each converted with this spec's name.
    val labassertionslist = rawpreopprocdeclsWA.map(_.preLabAssertions).map(_.map(_.toLabelRangedAssertions(specname)))

    val subspecsProcdecls = speclist.flatMap(_.specdecls.map(_.declprocdecl))

    val submachineInvariantNames = submachineSpecs.flatMap(_.dataasmtype.invariants).map(_.name)
    val toplevelInvariantNames = predataasmtype.namedInvariants.map(_.name.str)
    // Top-level invariant names come first, then submachine names. The combined list lets
    // declarations refer to invariants from either source.
    val declarations = new Declarations(specname, asmname, statevars, localstatevars, ghoststatevars, threadid,
      options,concurrentp,submachineState,submachineInterfacePls, subspecsProcdecls,
      toplevelInvariantNames ++ submachineInvariantNames, stateenv, stateSubstlist, labassertionslist, this)
    // Declarations keeps their assertion groups. The flattened list below is what every later
    // check works on.
    val rawdeclswithassertionslist0 = declarations.makeOperationDeclarationsWA(rawpreopprocdeclsWA)
    val rawdecllist0 = rawdeclswithassertionslist0.flatMap(_.opdeclarationlist)
    declarations.checkThreadidsDecls(rawdecllist0)

    // Ghostcode is built from this ASM's ghost state plus the combined ghost state of the
    // submachines. It checks the original declarations and, when requested, derives ghost-free
    // versions of them.
    val ghostcode = new Ghostcode(ghoststatevars, threadid, submachines.getCombinedGhostState,
      rawdecllist0, submachines.asmdecls, submachines.specdecls)
    ghostcode.checkGhostcodeOpdeclarations(rawdecllist0)

    // When generateGhostFreeDeclsp holds, the second component of each generated pair becomes a
    // new declaration. The copies form one extra group with no label assertions and are also
    // appended to the flat list, so the checks that follow see originals and copies together.
    val (rawdeclswithassertionslist1, rawdecllist1) =
      if (declarations.generateGhostFreeDeclsp) {
        val ghostfreeDecllist = ghostcode.makeGhostfreeOperationDeclarations(rawdecllist0).map(_._2)
        (rawdeclswithassertionslist0 :+ OpdeclsWithAssertions(ghostfreeDecllist, Nil), rawdecllist0 ++ ghostfreeDecllist)
      } else (rawdeclswithassertionslist0, rawdecllist0)

    // These checks run on the extended list, so a clash between an original declaration and its
    // ghost-free copy is also reported.
    declarations.checkPrePostVariableUsages(rawdecllist1)
    declarations.checkClashesDecls(rawdecllist1)
    declarations.checkAplsDecls(rawdecllist1)

    // Each declared procedure, including ghost-free copies, gets an empty comment and is placed
    // before the procedure comments already in the signature.
    val newproccomments = rawdecllist1.map(decl => (decl.declprocdecl.proc, "")) ::: csignature.proccommentlist

    // Generated ownership predicates and their fresh parameter variables are registered with empty
    // comments. Without this they would be missing from the signature of the resulting spec.
    val newopcomments = csignature.opcommentlist ++ (newops1).map { x => (x, "") }
    val newvarcomments = csignature.varcommentlist ++ (newvars1).map { x => (x, "") }

    val newcsignature = csignature.copy(proccommentlist = newproccomments, opcommentlist = newopcomments, varcommentlist = newvarcomments)

    ///////////////////// Submachines: Some more checks ///////////////////////
    if(submachineSpecs.nonEmpty) {
      // With submachines, a synced predicate may be absent or must equal true_op, and the machine
      // must not be the one introducing synchronized predicates. Both problems are collected and
      // thrown together in one Typeerror.
      val synedTrue = if(!precrashspec.syncedpred.isEmpty && precrashspec.syncedpred.get != GlobalSig.true_op) List(("Synced predicate of machine with submachines must be true", precrashspec.syncedpred.get.location)) else List()
      val syncedNotIntroduced = if(!submachineSpecs.isEmpty && precrashspec.introducingsynced) List(("The ASM that introduces synchronized predicates may not have submachines", precrashspec.syncedpred.get.location)) else List()
      if(!synedTrue.isEmpty || !syncedNotIntroduced.isEmpty)
        throw new Typeerror(synedTrue ++ syncedNotIntroduced)
    }

    if(submachineSpecs.nonEmpty) {
      // A machine with submachines may only have an absent re-execution restriction or exactly
      // true_op.
      if(precrashspec.reexecrestriction.isDefined && precrashspec.reexecrestriction.get != GlobalSig.true_op)
        throw Typeerror("Re-execution restriction of machine with submachines must be true")
    }
    ///////////////////////////////////////////////////////////////////////////

    val recoveryprocs = rawdecllist1.filter(_.decltype.isInstanceOf[RecoveryOperation])
    // With two or more recovery declarations the error lists all their names and points at the
    // first one. With none, recovery is None.
    if(recoveryprocs.size > 1)
      throw Typeerror("Only one recovery procedure supported: " + recoveryprocs.map(_.declname), recoveryprocs.head.location)
    val recovery = for(recovery <- recoveryprocs.headOption) yield
      // The cast holds because the filter above kept only declarations whose type is a
      // RecoveryOperation.
      ProcRestricted(recovery.declprocdecl.proc, recovery.decltype.asInstanceOf[RecoveryOperation].condition)
    // Crash predicate and crash domain stay optional. The synced predicate and re-execution
    // restriction default to true_op when absent, which matches what the submachine checks above
    // accept.
    val crashpred = precrashspec.crashpred.map(infer_state_formula(_, stateenv, stateSubstlist))
    val crashdomain = precrashspec.crashdomain.map(infer_state_formula(_, stateenv, stateSubstlist))
    val syncedpred = precrashspec.syncedpred.map(infer_state_formula(_, stateenv, stateSubstlist)).getOrElse(GlobalSig.true_op)
    val reexecrestriction = precrashspec.reexecrestriction.map(infer_state_formula(_, stateenv, stateSubstlist)).getOrElse(GlobalSig.true_op)
    val crashspec = CrashSpecification(crashpred,crashdomain,precrashspec.withcrashneutrality, syncedpred,
      reexecrestriction,precrashspec.introducingsynced,None,None,false,None,None,None,recovery)

    // filterType keeps only Opdeclaration0 values. The first one whose type is
    // InitializationOperation is used, and a missing one is a Typeerror.
    val initDecl = rawdecllist1.filterType[Opdeclaration0].find(_.decltype.isInstanceOf[InitializationOperation])
    val initproc = initDecl match {
      case Some(initDecl) => ProcRestricted(initDecl.declprocdecl.proc, initDecl.decltype.asInstanceOf[InitializationOperation].condition)
      case _ => throw Typeerror("Initialization procedure does not exist")
    }

    // The rewriting runs inside GlobalSig.withCurrentSig with the parser's current signature. This
    // is where operators such as generated ownership predicates are looked up.
    val cursig = parser_sig.toCurrentSig
    val rawdeclswithassertionslist = GlobalSig.withCurrentSig(cursig.toSig, () =>  dataasmtype1 match {
      // Only a concurrent ASM with a detected owner sort gets ownership added. Sequential ASMs,
      // and concurrent ones without an owner sort, keep their declaration groups unchanged.
      case cdasm: ConcurrentDataASM =>
        val ownersort = cdasm.owner
        if(ownersort.isEmpty) rawdeclswithassertionslist1
        else {
          // Declared and established expression hierarchies, and declared and established
          // invariant expressions, are combined before being passed to Ownership.
          val ownershiphierarchy = cdasm.exprownershiphierarchy
          val establishedownershiphierarchy = cdasm.establishedexprownershiphierarchy
          val asmownershiphierarchy = cdasm.asmownershiphierarchy
          val invariantexpressions = cdasm.invariantexpressions
          val establishedinvariantexpressions = cdasm.establishedInvariantExpressions
          // Recomputed from the updated signature, so the generated predicate parameters are
          // included. Unlike the earlier specvars, this list is not deduplicated.
          val specvars =
            (newcsignature.varcommentlist.map(_._1) ++ speclist.flatMap(_.specsignature.varlist))

          // The call graph covers the procedure declarations of this ASM and of its submachines,
          // but only this ASM's procedures are passed as the second argument.
          val calls = new Calls((rawdecllist1 ++ subdecls).map(_.declprocdecl), rawdecllist1.map(_.declprocdecl.proc), threadid, allstatevarlist, submachineMachines)

          // threadid.get cannot fail here because check_predataasmtype throws for a concurrent ASM
          // without thread id. ownersort.get is reached only in the branch where the owner sort is
          // defined.
          val ownership = new Ownership(ownershiphierarchy ++ establishedownershiphierarchy, asmownershiphierarchy,
            invariantexpressions ++ establishedinvariantexpressions,
            calls, threadid.get, ownersort.get, submachineMachines, specvars)

          // Only procedures that find_concurrent_procs returns are rewritten. Each other
          // declaration is kept as it is.
          val concurrentProcs = find_concurrent_procs(rawdecllist1, dataasmtype1, initproc, recovery)

          rawdeclswithassertionslist1.map { case OpdeclsWithAssertions(decls, labassertions) =>
            val newdecls = for(decl <- decls) yield {
              if (!concurrentProcs.contains(decl.declprocdecl.proc))
                decl
              else {
                // With AtomicDeclarations, the whole ownership-annotated body becomes one Atomic
                // with NoMover and a true guard. Otherwise, calls to sequential submachines are
                // first made atomic and ownership is added afterwards. Any failure is rethrown as
                // a Usererror naming the procedure and keeping the original exception as its
                // cause.
                Reduced.rewriteDeclarationProg(decl, (procsym, prog) => {
                  try {
                    if(options.contains(AtomicDeclarations)) {
                      val res = ownership.addOwnership(prog, statevars)
                      Atomic(NoMover, GlobalSig.true_op, res)
                    }
                    else {
                      val atomicProg = inferAtomicSubmachineCalls(prog, submachineMachines)
                      ownership.addOwnership(atomicProg, statevars)
                    }
                  } catch {
                    case ex : Throwable =>
                      throw new Usererror(xformat("Ownership analysis failed for procedure ~A, see exception below for details", procsym) :: Nil, ex)
                  }
                })
              }
            }
            OpdeclsWithAssertions(newdecls, labassertions)
          }
        }
      case _ => rawdeclswithassertionslist1
    })

    // Axioms must all be sequent theorems. Any contract theorem among them is rejected with the
    // list of their names.
    val (preseqaxiomlist,precontractaxiomlist) = PreTheorems.splitPreTheoremTypes(preaxiomlist)
    if(!precontractaxiomlist.isEmpty)
      throw Typeerror(xformat("Preaxiomlist should not contain any PreContractTheorems but contains ~A.", precontractaxiomlist.map(_._theoremname.str)))

    // Theorems, unlike axioms, may include contract theorems. These are kept in their own list.
    val (preseqtheoremlist, precontracttheoremlist) = PreTheorems.splitPreTheoremTypes(pretheoremlist)

    val axiomlist = preseqaxiomlist.map(_.toTheorem)
    val theoremlist = preseqtheoremlist.map(_.toTheorem)
    val contracttheoremlist = precontracttheoremlist.map(_.toContractTheorem)

    // Lemma variants are taken from both axioms and theorems. The raw pre-lists are also passed on
    // unchanged to mkdataasmspec.
    val preLemmaVariants = (preaxiomlist ++ pretheoremlist).flatMap(_.prelemmavariants)
    val lemmaVariants = preLemmaVariants.map(_.toLemmaVariant)
    val available_submachines = speclist.flatMap(x => Machine.spec2machine(x))

    // Declared submachine names are matched against the machines derivable from imported specs.
    // Example: with A and B declared but only A derivable, the counts differ, B is in the
    // not-found list, and the error names B.
    val machines_found = available_submachines.filter(p => presubmachinelist.map(_.sym.name).contains(p.name.name))
    val machines_found_names = machines_found.map(g => g.name)
    if (machines_found.length != presubmachinelist.length) {
      val machines_not_found = presubmachinelist.filter(p => !machines_found_names.contains(p.sym.name))
      if (!machines_not_found.isEmpty) {
        val first_not_found = presubmachinelist.filter(p => p.sym.name == machines_not_found.head.sym.name).head.sym.name
        throw Typeerror("Submachine '" + first_not_found + "' could not be found.")
      }
    }

    // The generated ownership axioms are appended to the regular axioms. The declaration groups
    // passed here are the rewritten ones when ownership was added.
    mkdataasmspec(specname,asmname,speclist,machines_found_names,newcsignature,axiomlist ++ newaxioms1,
      theoremlist,preaxiomlist,pretheoremlist,lemmaVariants,contracttheoremlist,options,threadid,statevars,localstatevars,ghoststatevars,
      initproc,dataasmtype1,crashspec,rawdeclswithassertionslist,Nil,speccomment,Some(contractFinding),false)
  }

  /**
   * Export and import must each be a data ASM. Reduced and renaming specs are unwrapped to the ASM
   * they carry, and any other spec is rejected at that spec's location. The abstraction,
   * equivalence and restriction arrive as pairs of typed expression and pre-expression; the
   * pre-expression is used only for error locations.
   */
  def make_dataasmrefinementspec(specname : String, expspec : SpecAndLocation, impspec : SpecAndLocation, usedspeclist : List[SpecAndLocation],
                                 comment : String, presignature : PreSignature, procmappings : List[ProcOrProgMapping],
                                 abstraction : (Expr,PreExpr), internalequivalence : Option[(Expr,PreExpr)],
                                 crashrestriction : Option[(Expr,PreExpr)], pretheoremlist : List[PreTheorem],
                                 contractFinding : Option[FindBaseContracts], labassertions : List[LabelRangedAssertions0]) : Spec = {

    val exportspec = expspec.spec match {
      case s : DataASMSpec7 => s
      case s : ReducedDataASMSpec => s.reduceddataasm
      case s : DataASMRenamingSpec => s.renamedASM
      case s => throw Typeerror(xformat("Export specification of a Data ASM refinement specification must be a Data ASM specification, but ~A is not.", s), expspec.strloc.loc)
    }

    val importspec = impspec.spec match {
      case s : DataASMSpec7 => s
      case s : ReducedDataASMSpec => s.reduceddataasm
      case s : DataASMRenamingSpec => s.renamedASM
      case s => throw Typeerror(xformat("Import specification of a Data ASM refinement specification must be a Data ASM specification, but ~A is not.", s), impspec.strloc.loc)
    }

    val (abstraction1,prelambda) = abstraction
    // A lambda abstraction is checked through its body. Example: a lambda whose body is a boolean
    // relation passes, while a plain expression must itself have type bool.
    val abstractionChecked = abstraction1 match {
      case l : Lambda => l.lambdaexpr
      case e => e
    }
    if(abstractionChecked.typ != GlobalSig.bool_type)
      throw Typeerror(xformat("Abstraction relation is not an expression of type bool: ~A.", abstractionChecked), prelambda.location)

    // An absent crash restriction skips the check. A present one must be a boolean expression.
    for((crashrestriction1,preexpr) <- crashrestriction) {
      if(crashrestriction1.typ != GlobalSig.bool_type)
        throw Typeerror(xformat("Crash state restriction is not an expression of type bool: ~A.", crashrestriction1), preexpr.location)
    }

    val (preseqtheoremlist, precontracttheoremlist) = PreTheorems.splitPreTheoremTypes(pretheoremlist)
    val theoremlist = preseqtheoremlist.map(_.toTheorem)
    val contracttheoremlist = precontracttheoremlist.map(_.toContractTheorem)

    val preLemmaVariants = pretheoremlist.flatMap(_.prelemmavariants)
    val lemmaVariants = preLemmaVariants.map(_.toLemmaVariant)

    // The original abstraction, still a lambda if it was given as one, is what gets passed on, not
    // the unwrapped body used for the type check.
    Refinement.mkdataasmrefinementspec(specname, exportspec, importspec, usedspeclist.map(_.spec), comment, presignature.csignature,
      procmappings, abstraction._1, internalequivalence.map(_._1), crashrestriction.map(_._1), theoremlist, pretheoremlist,
      lemmaVariants, contracttheoremlist, contractFinding, labassertions)
  }

  /**
   * Renames whole ASMs and their state variables. Every old state variable must belong to the
   * named ASM's local full state, excluding the thread id. New variables are declared through a
   * morphism and paired with the old ones as Varren values.
   */
  def make_dataasmrenamingspec(specName : String, originalSpec : SpecAndLocation, renaming : List[PreDataASMRenaming]) : Spec = {

    val dataasmspec = originalSpec.spec match {
      case spec : DataASMSpec7 => spec
      case spec : ReducedDataASMSpec => spec.reduceddataasm
      case spec : DataASMRenamingSpec => spec.renamedASM
      case spec => throw Typeerror(xformat("Base specification of a Data ASM renaming specification must be a Data ASM specification, but ~A is not.", spec), originalSpec.strloc.loc)
    }

    // Each renaming runs its own state-renaming check before anything is looked up.
    renaming.foreach(_.checkStateRenaming())
    val machine = Machine(dataasmspec)
    // The base machine itself and all of its available submachines can be renamed, each looked up
    // by name.
    val renameableASMs = machine :: dataasmspec.availablesubmachines
    val prevarrens = renaming.flatMap(ren => {
      val PreDataASMRenaming(oldName, renOldState, _, renNewState) = ren
      val renamedASM = renameableASMs.find(_.name == oldName.sym)
      if(renamedASM.isEmpty)
        throw Typeerror(xformat("Data ASM renaming: could not find a renameable Data ASM with name '~A'.", oldName.sym), oldName.loc)

      val renamedASMstate = renamedASM.get.localFullStateWithoutTid
      val invalidStateRenaming = renOldState.filterNot((prexov) => renamedASMstate.contains(prexov.xov))
      if(!invalidStateRenaming.isEmpty)
        // All old variables that are not renameable are listed together. The error points at the
        // first of them.
        throw Typeerror(xformat("Data ASM renaming: trying to rename state variables ~A of Data ASM '~A', but renameable state is only ~A.", invalidStateRenaming.map(x=>(x.xov)), oldName.sym, renamedASMstate), invalidStateRenaming.head.location)

       (renOldState zip renNewState).map{case (old,ren) => Prevarren(old,ren,StringAndLocation(xformat("Renamed state variable (was originally '~A').", old.xov),ZeroLocation))}
    })

    // The morphism made from all pairs is installed before the Varren values are built. The new
    // symbols are then turned into Xovs through mkparsedxov.
    val prevarmorphism = PreMorphism(prevarrens)
    install_premorphism(prevarmorphism)
    // The pattern requires each new variable to be a PrePolyXov. Any other kind of pre-variable
    // raises a MatchError here.
    val varrens : List[Varren] = prevarrens.map{case Prevarren(prevari, renvaro : PrePolyXov, rencomment) =>
      val renvarsym = renvaro.polyxovsym
      mkvarren(prevari.xov, mkparsedxov(renvarsym), rencomment.str)
    }
    // Maps old ASM names to new ones. If an old name is given twice, toMap keeps the last entry.
    val nameRenaming = renaming.map(ren => (ren.oldName.sym, ren.newName.sym)).toMap
    Renaming.mkdataasmrenamingspec(specName,originalSpec.spec,dataasmspec,varrens,nameRenaming)
  }

  /**
   * The first reduction spec is cast to DataASMReductionSpec6 and supplies the thread id, state
   * and signature. The state environment is built straight from the global full state without the
   * thread id, paired with a single empty substitution.
   */
  def make_reduceddataasmspec(specname : String, asmname : SymbolAndLocation, reductionspecs : List[Spec], csig : Csignature,
                              predataasmtype : PreDataASMType, options : List[DataASMReductionOption],
                              contracts : List[PreContractRestatement], prelabassertions : List[PreLabAssertion]) : Spec = {

    val reductionspec = reductionspecs.head.asInstanceOf[DataASMReductionSpec6]
    val threadid = reductionspec.dataasm.threadid
    val fullstate = reductionspec.dataasm.globalFullStateWithoutTid
    val stateenv = fullstate.map(xov => (xov.xovsym, xov.typ.typetopretype)).toMap

    val labassertions = prelabassertions.map(_.toLabelRangedAssertions(specname))

    // The tuple pattern requires that no operators, variables or axioms are generated. Typing that
    // produced any of them would fail with a MatchError instead of returning.
    val (dataasmtype,Nil,Nil,Nil) = check_predataasmtype(predataasmtype,
      threadid,reductionspec.dataasm.localState,reductionspec.dataasm.localGhostState,reductionspec.dataasm.globalSubFullStateWithoutTid,stateenv,List(Map()),reductionspec.specsignature.varlist,reductionspecs,reductionspec.specsignature)
    // Contract restatements are checked against the base ASM and the newly typed reduced ASM type,
    // so restated invariants may come from either.
    val contractRestatements = checkContractRestatements(contracts, reductionspec.dataasm, dataasmtype, stateenv, List(Map()))

    // Options are checked before invariant names. Only then is the reduced spec assembled.
    checkReductionOptions(asmname, options)
    checkInvariantNames(predataasmtype.namedInvariants, List(reductionspec.dataasm))
    Reduced.mkreduceddataasmspec(specname,asmname.sym,reductionspecs, csig,dataasmtype,options,contractRestatements, labassertions)
  }


  /**
   * Example: ASM Q and procedure get give the symbol Q_get. The second overload keeps the
   * procedure's source location.
   */
  def asmProcedureName(asmname : Symbol, proc : Symbol) : Symbol = Symbol(asmname.name + "_" + proc.name)
  def asmProcedureName(asmname : Symbol, proc : SymbolAndLocation) : SymbolAndLocation = SymbolAndLocation(asmProcedureName(asmname, proc.sym), proc.loc)

  /**
   * The environment from inference is used only to build the typed expression and is not returned.
   * Each call starts again from the caller's state environment, so inferring one formula never
   * affects the next.
   */
  def infer_state(expr : PreExpr, stateenv : Environment, stateSubstlist : List[Substitution]) : Expr = {
    val (env1,substlist1,_) = inferExpr(stateenv,stateSubstlist,expr)
    makeExpr(env1,substlist1)(expr)
  }

  /**
   * Same as infer_state, but the expression is inferred as a formula.
   */
  def infer_state_formula(fma : PreExpr, stateenv : Environment, stateSubstlist : List[Substitution]) : Expr = {
    val (env1,substlist1) = inferFormula(stateenv,stateSubstlist,fma)
    makeExpr(env1,substlist1)(fma)
  }

  /**
   * Inference is constrained to the given type. Callers still compare the resulting type, for
   * example against the owner sort.
   */
  def infer_state_type(fma : PreExpr, typ : Type, stateenv : Environment, stateSubstlist : List[Substitution]) : Expr = {
    val (env1,substlist1) = inferExprOfType(stateenv,stateSubstlist,fma,typ)
    makeExpr(env1,substlist1)(fma)
  }

  /**
   * At most one relabelling option, at most one label-keeping option, and never one of each.
   * Example: one of each passes the two count checks but fails the last one.
   */
  def checkReductionOptions(asmname : SymbolAndLocation, options : List[DataASMReductionOption]) : Unit = {
    val relabeloptions = options.filter(_.relabelp)
    if(relabeloptions.size > 1)
      throw Typeerror(xformat("Reduced DataASM ~A sets multiple options for relabelling of reduced declarations.", asmname.sym), asmname.loc)

    val keeplabeloptions = options.filter(_.keeplabelp)
    if(keeplabeloptions.size > 1)
      throw Typeerror(xformat("Reduced DataASM ~A sets multiple options for keeping labels of reduced declarations.", asmname.sym), asmname.loc)

    if(!relabeloptions.isEmpty && !keeplabeloptions.isEmpty)
      throw Typeerror(xformat("Reduced DataASM ~A sets option for keeping labels as well as relabelling of reduced declarations.", asmname.sym), asmname.loc)
  }

  private def checkInvariantNames(newInvariants : List[NamedPreExpr], baseDataasms : List[DataASMSpec7]) : Unit = {
    checkDuplicateNames(newInvariants)
    for(x <- baseDataasms) checkExistingNames(newInvariants, x)
  }

  /**
   * Each head is compared with the remaining names only, so a duplicate is reported at the
   * location of its first occurrence.
   */
  @annotation.tailrec
  private def checkDuplicateNames(newInvariants : List[NamedPreExpr]) : Unit = newInvariants match {
    case Nil =>
    case NamedPreExpr(StringAndLocation(name,loc),_) :: restinvs =>
      if(restinvs.exists(_.name.str == name))
        throw Typeerror(xformat("Invariants contain duplicate name '~A'.", name), loc)
      checkDuplicateNames(restinvs)
  }

  /**
   * Both regular and established invariants of the base ASM count as taken. Names are compared as
   * plain strings.
   */
  private def checkExistingNames(newInvariants : List[NamedPreExpr], baseDataasm : DataASMSpec7) : Unit = {
    val establishedInvs = baseDataasm.dataasmtype.invariants ++ baseDataasm.dataasmtype.establishedInvariants
    val establishedInvNames = establishedInvs.map(_.name)
    newInvariants.foreach { case NamedPreExpr(StringAndLocation(name,loc),_) =>
      if(establishedInvNames.contains(name))
        throw Typeerror(xformat("DataASM defines new invariant '~A' but an invariant with this name is already defined in the base DataASM '~A'.",
          name, baseDataasm.name.name), loc)
    }
  }

  /**
   * Each restatement is validated against the base declaration of the same name and turned into a
   * typed ContractRestatement. The order of the input list is kept.
   */
  private def checkContractRestatements(contractRestatements : List[PreContractRestatement], baseDataasm : DataASMSpec7, reducedASMType : DataASMType,
                                stateenv : Environment, stateSubstlist : List[Substitution]) : List[ContractRestatement] = {

    def checkContrstaintRestatement(contract : PreContractRestatement) : ContractRestatement = {

      val declname = contract.declname
      val decl = findDeclaration(contract, baseDataasm)
      val params = decl.declprocdecl.fpl.allparams
      // Formal parameters are added to the state environment, so precondition, postcondition and
      // atomic guards may mention them. The guarantee is inferred over state only.
      val extstateenv = stateenv ++ params.map(xov => (xov.xovsym, xov.typ.typetopretype))

      // Precondition and atomic guards must be unprimed predicate logic. The guarantee must be a
      // system step. The postcondition must satisfy assertionp.
      val pre = infer_state_formula(contract.strengthenedPre, extstateenv, stateSubstlist)
      if(!pre.unprimedplfmap)
        throw Typeerror(xformat("Strengthened precondition ~A of contract restatement '~A' is not a predicate logic formula.", pre, declname.str), contract.strengthenedPre.location)

      val guar = infer_state_formula(contract.strengthenedGuar, stateenv, stateSubstlist)
      if(!guar.tl_systemstepp)
        throw Typeerror(xformat("Strengthened guarantee ~A of contract restatement '~A' is not an assertion.", guar, contract.declname.str), contract.strengthenedGuar.location)

      val post = infer_state_formula(contract.strengthenedPost, extstateenv, stateSubstlist)
      if(!post.assertionp)
        throw Typeerror(xformat("Strengthened postcondition ~A of contract restatement '~A' is not a predicate logic formula.", post, declname.str), contract.strengthenedPost.location)

      def checkAtomicGuard(g : PreExpr) : Expr = {
        val guard = infer_state_formula(g, extstateenv, stateSubstlist)
        if(!guard.unprimedplfmap)
          throw Typeerror(xformat("Atomic guard ~A of contract restatement '~A' is not a predicate logic formula.", guard, declname.str), g.location)
        guard
      }

      val atomicGuards = contract.atomicGuards.map(checkAtomicGuard)

      contract match {
        case _ : PreInterfaceContractRestatement =>
          // An interface restatement that leaves pre, guarantee and post at true and adds no
          // atomic guard changes nothing and is rejected.
          if(pre.truep && guar.truep && post.truep && atomicGuards.isEmpty) throw Typeerror(xformat("Interface contract restatement '~A' does not strengthen anything.", declname.str), declname.loc)
          new InterfaceContractRestatement0(declname.str,pre,guar,atomicGuards,post)

        case restatement : PreAuxiliaryContractRestatement =>
          val withInvariants = restatement.withInvariants
          val invNameLocs = restatement.invariantNames

          // The cast holds because findDeclaration only returns a declaration whose kind matches
          // the restatement, here auxiliary.
          val oldDeclType = decl.decltype.asInstanceOf[AuxiliaryOperation0]
          val invNames = invNameLocs.map({ case StringAndLocation(name,loc) =>
            // A named invariant must exist in the reduced type or among the base ASM's regular or
            // established invariants. One that exists only in the base must also have been
            // established by the old declaration.
            if(!reducedASMType.invariantExists(name) && !baseDataasm.dataasmtype.invariantExists(name) && !baseDataasm.dataasmtype.establishedInvariantExists(name))
              throw Typeerror(xformat("Invariant '~A' of auxiliary contract restatement '~A' does not exist.", name, declname.str), loc)

            // Example: if the old declaration has invariants enabled and names only I1, restating
            // base invariant I2 fails. If the old declaration names no invariants, I2 is accepted.
            if(!reducedASMType.invariantExists(name) && (!oldDeclType.withInvariants || (!oldDeclType.invariantNames.isEmpty && !oldDeclType.invariantNames.contains(name))))
              throw Typeerror(xformat("Invariant '~A' of auxiliary contract restatement '~A' was introduced in the base ASM but has not been established there.", name, declname.str), loc)

            name
          })

          // A restatement that strengthens nothing, keeps the same invariant flag and names the
          // same invariant set as the old declaration is rejected.
          if(pre.truep && guar.truep && post.truep && atomicGuards.isEmpty && withInvariants == oldDeclType.withInvariants && set_equal(invNames, oldDeclType.invariantNames))
            throw Typeerror(xformat("Auxiliary contract restatement '~A' does not restate anything.", declname.str), declname.loc)

          new AuxiliaryContractRestatement0(declname.str,withInvariants,invNames,pre,guar,atomicGuards,post)
      }
    }
    contractRestatements.map(checkContrstaintRestatement)
  }

  /**
   * Looks up the first base declaration with the restatement's name. Interface restatements may
   * target only interface declarations, and auxiliary restatements only auxiliary ones.
   */
  private def findDeclaration(contract : PreContractRestatement, baseDataasm : DataASMSpec7) : Opdeclaration0 = {
    val declname = contract.declname

    val optDecl = baseDataasm.opdecls.find(_.declname == declname.str)

    val decl = optDecl match {
      case None => throw Typeerror(xformat("No declaration with name '~A' found in the base DataASM '~A' for contract restatement.",
                                           declname.str, baseDataasm.name.name), declname.loc)
      case Some(decl) => decl
    }

    if ((decl.isInterface && contract.isInterface) || (decl.isAuxiliary && contract.isAuxiliary))
      decl
    else
      throw Typeerror(xformat("Declaration types of declaration with name '~A' and of contract restatement do not match.", declname.str), declname.loc)
  }

  /**
   * The owner sort is found by this exact sort symbol in the signature.
   */
  val ownersortsym : Symbol = Symbol("Owner")

  /**
   * Types the pre-ASM-type under specsig as current signature. Invariants, rely, idle and
   * termination predicates may use only the thread id and the full state. For concurrent ASMs it
   * also types ownership data and may generate predicates, returning their operators, fresh
   * variables and defining axioms. Sequential ASMs always return three empty lists.
   */
  def check_predataasmtype(predataasmtype : PreDataASMType, threadidOpt : Option[Xov], localState : List[Xov],
                           ghostState : List[Xov], subState : List[Xov],
                           stateenv : Environment, stateSubstlist : List[Substitution], specvars : List[Xov], speclist : List[Spec],
                           specsig : Signature) : (DataASMType, List[Op], List[Xov], List[Theorem]) = {

    // Both ordinary and the second operator list are searched when matching ownership operators by
    // name and type.
    val opentries = specsig.oplist ::: specsig.poplist

    val fullstate = localState ++ ghostState ++ subState

    GlobalSig.withCurrentSig(specsig,() =>  {

      // The free-variable check runs over predataasmtype.invariants. The returned invariants are
      // built separately from namedInvariants.
      for(preinvariant <- predataasmtype.invariants) {
        val invariant = infer_state_formula(preinvariant, stateenv, stateSubstlist)
        if(!invariant.unprimedplfmap)
          throw Parsererror("Invariants must be predicate logic sequents", preinvariant.location)

        val nonstatevars = detdifference_eq(invariant.free, threadidOpt.toList ++ fullstate)
        if(!nonstatevars.isEmpty)
          throw Parsererror(xformat("Invariant contains non-state variables ~A.", nonstatevars), preinvariant.location)
      }
      val iinvariants = predataasmtype.namedInvariants.map(inv => NamedExpr(inv.name.str, infer_state_formula(inv.expr, stateenv, stateSubstlist)))

      val prerely = predataasmtype.rely
      val rely = infer_state_formula(prerely, stateenv, stateSubstlist)
      if(rely.typ != GlobalSig.bool_type)
        throw Parsererror("Rely condition is not a formula, but of type " + xpp(rely.typ), prerely.location)

      // A rely relates one step, so only unprimed and primed state is allowed. Double-primed
      // variables are rejected before the general assertion check, which gives a more specific
      // message.
      val dprimed = rely.dprimedvars
      if(!dprimed.isEmpty)
        throw Parsererror("Rely condition contains double primed variables " + xpp(dprimed), prerely.location)

      if(!rely.assertionp)
        throw Parsererror("Rely condition may only contain pre and post variables, i.e., X and X`.", prerely.location)

      val nonstatevars = detdifference_eq(rely.free, threadidOpt.toList ++ fullstate)
      if(!nonstatevars.isEmpty)
        throw Parsererror(xformat("Rely contains non-state variables ~A.", nonstatevars), prerely.location)

      predataasmtype match {
        case asm : PreConcurrentDataASM =>
          val isFinal = asm.isFinal
          val cidle = asm.idle
          val cterminationCriterion = asm.terminationCriterion
          val atomicguards = asm.atomicguards
          val ownerdl = asm.ownershipfields
          val expownershiphierarchy = asm.ownershiphierarchy
          val asmownershiphierarchy = asm.asmownershiphierarchy
          val invariantexpressions = asm.invariantexpressions
          // A concurrent ASM must have a thread id. From here on threadid is used directly in
          // every free-variable check.
          if(threadidOpt.isEmpty) throw Typeerror("Concurrent DataASMs must have a thread id.")
          val threadid = threadidOpt.get
          // An absent idle predicate defaults to true_op. A given one may use only the thread id
          // and the full state.
          val iidle = cidle.map(preidle => {
            val iidle = infer_state_formula(preidle, stateenv, stateSubstlist)
            val nonstatevars = detdifference_eq(iidle.free, threadid :: fullstate)
            if(!nonstatevars.isEmpty)
              throw Parsererror(xformat("Idle predicate contains non-state variables ~A.", nonstatevars), preidle.location)
            iidle
          }).getOrElse(GlobalSig.true_op)
          // Both termination criteria with a predicate require that predicate to mention only the
          // thread id and state variables.
          val iterminationCriterion = cterminationCriterion match {
            case PreNoTerminationCriterion => NoTerminationCriterion
            case PreDeadlockFreedom(pred) =>
              val deadlockFreedomPred = infer_state_formula(pred, stateenv, stateSubstlist)
              val nonstatevars = detdifference_eq(deadlockFreedomPred.free, threadid :: fullstate)
              if(!nonstatevars.isEmpty)
                throw Parsererror(xformat("Deadlock freedom predicate contains non-state variables ~A.", nonstatevars), pred.location)
              DeadlockFreedom(deadlockFreedomPred)
            case PreLockFreedom(pred) =>
              val unchangedPred = infer_state_formula(pred, stateenv, stateSubstlist)
              val nonstatevars = detdifference_eq(unchangedPred.free, threadid :: fullstate)
              if(!nonstatevars.isEmpty)
                throw Parsererror(xformat("Unchanged predicate for lock freedom contains non-state variables ~A.", nonstatevars), pred.location)
              LockFreedom(unchangedPred)
          }

          val threadidsort = threadid.typ

          val sortentries = specsig.sortlist
          // The owner sort is used only if the sort Owner exists together with three exactly typed
          // operators: .r? and .w? from Owner and thread id to bool, and owner-rely from thread
          // id, Owner and Owner to bool. If any is missing the result is None.
          val ownersort = sortentries.find(_.tycosym == ownersortsym) match {
            case None => None
            case Some(owner) =>
              val readp = opentries.find(op => op.typ == Type.mkfuntype(List(owner.toType, threadidsort), GlobalSig.bool_type) && op.opsym.name == ".r?")
              val writep = opentries.find(op => op.typ == Type.mkfuntype(List(owner.toType, threadidsort), GlobalSig.bool_type) && op.opsym.name == ".w?")
              val relyp = opentries.find(op => op.typ == Type.mkfuntype(List(threadidsort, owner.toType, owner.toType), GlobalSig.bool_type) && op.opsym.name == "owner-rely")
              if(readp.isDefined && writep.isDefined && relyp.isDefined) Some(OwnerSort(owner.toType, readp.get, writep.get, relyp.get)) else None
          }

          // A missing owner sort is an error only when ownership fields or hierarchies are
          // declared. Because of this check, the ownersort.get calls below only run when the owner
          // sort exists.
          if(ownersort.isEmpty && (ownerdl.nonEmpty || expownershiphierarchy.nonEmpty || asmownershiphierarchy.nonEmpty))
            throw Parsererror("Could not find sort owner or predicates .r?, .w? or owner-rely.")

          // Matches both symbol and type exactly, so an overloaded operator with a different type
          // is not found.
          def inferOp(symbol : Symbol, typ : Type) : Option[Op] = {
            opentries.find(op => op.opsym == symbol && op.typ == (typ))
          }

          // Each ownership field must have the owner type, must not depend on the thread id, and
          // may use flexible variables only from the state. Its predicate is absent, looked up by
          // type, or generated together with a defining axiom.
          val (iownershipfields1, additionalOwnership01) = ownerdl.map(preownershipfield => {
            val pfield = preownershipfield.field
            val ifield = infer_state_type(pfield, ownersort.get.owner, stateenv, stateSubstlist)

            if(ifield.typ != ownersort.get.owner) throw Parsererror("Owner field is not of the type owner, but of the type " + xpp(ifield.typ), pfield.location)
            if(ifield.free.contains(threadid)) throw Parsererror("Owner field may not depend on the thread id", pfield.location)

            val flexvars = ifield.allvars.filter(_.flexiblep)
            val nonstatevars = detdifference_eq(flexvars, fullstate)
            if(!nonstatevars.isEmpty) throw Parsererror(xformat("Owner field may only use flexible state variables, but contains ~A.", nonstatevars))

            val (ipred,newpred,newaxioms : List[Theorem],newvars) = preownershipfield.predicate match {
              case NoOwnershipPredicate => (None, Nil, Nil, Nil)
              case GivenOwnershipPredicate(predicate) =>
                val typ = Ownership.ownerPredicateType(threadid, ifield)
                inferOp(predicate.opsym, typ) match {
                  case None => throw Parsererror(xformat("Ownership predicate ~A with type ~A not found.", predicate, typ), predicate.location)
                  case Some(op) => (Some(op),  Nil, Nil, Nil)
                }
              case GeneratedOwnershipPredicate(predSymbol) =>
                val typ = Ownership.ownerPredicateType(threadid,ifield)
                val params = Ownership.ownerPredicateParams(ifield)
                val op = mkcachedop(predSymbol, typ, 0, None)
                // The fresh parameters cover the thread id, the owner parameters and a second copy
                // of them, chosen to avoid specvars. The zip below parses as (threadid :: (params
                // ++ primed params)) zip predparams. Example: one owner parameter x yields fresh
                // t0, x0, x1 and maps the thread id to t0, x to x0 and x' to x1.
                val predparams = new_static_xov_list(threadid :: params ++ params, specvars, Nil)
                val rhs = RGIDefinitions.ownerRawGuarantee(new OwnershipField(ifield, None), threadid, fullstate, ownersort.get)
                val theta = threadid :: params ++ params.map(_.prime_plfma) zip predparams
                val definition = mk_t_f_equiv(OpAp(op, predparams), rhs.mapping_apply_expr(theta))
                // The axiom is named after the predicate symbol and has an empty antecedent with
                // the defining equivalence as its only succedent formula. Fresh parameters not
                // already in specvars become new variables.
                val axiom = Theorem(predSymbol.name, Seq(Nil, List(definition)), Nil, "")
                (Some(op), List(op), List(axiom), predparams.diff(specvars))
            }
           (new OwnershipField(ifield, ipred), (newpred, newaxioms, newvars))
          }).unzip

          val (newpred01,newaxioms01,newvars01) = additionalOwnership01.unzip3

          // Each ownee is inferred freely, but its owner is inferred at the owner type. Owner
          // variables that are neither state nor free in the ownee are rejected, because nothing
          // binds them.
          val (iownershiphierarchy1, additionalOwnership11) = expownershiphierarchy.map(ownedby => {
            val pownee = ownedby.ownee
            val powner = ownedby.owner
            val iownee = infer_state(pownee, stateenv, stateSubstlist)
            val iowner = infer_state_type(powner, ownersort.get.owner, stateenv, stateSubstlist)

            val othervars = iowner.free.toSet -- (fullstate.toSet ++ iownee.free.toSet)

            if(iownee.free.contains(threadid)) throw Parsererror("Ownee field may not depend on the thread id.", pownee.location)
            if(iowner.free.contains(threadid)) throw Parsererror("Owner field may not depend on the thread id.", powner.location)
            if(!Ownership.checkOwnee(iownee)) throw Parsererror("Ownee " + xpp(iownee) + " is not a valid accessform.", pownee.location)
            // The ownee must contain exactly one state variable, which becomes the guarded state.
            // Example: an ownee over state a with rigid index i guards a, and the owner may also
            // use i.
            val guardedstates = iownee.free.intersect(fullstate)
            if(guardedstates.size != 1) throw Parsererror("Ownee does not guard exactly one state variable.", pownee.location)
            val guardedstate = guardedstates.head
            val additionalvars = iownee.free.diff(fullstate)
            val flexiblevars = additionalvars.filter(_.flexiblep)
            if(flexiblevars.nonEmpty) throw Parsererror("Ownee contains non-state flexible variables " + flexiblevars.map(xpp).mkString("{",", ","}"), pownee.location)
            if(othervars.nonEmpty) throw new Parsererror(List("Owner expression contains free variables " + othervars.map(xpp).mkString("{",", ","}") + " which are not bound by the ownee expression or the state variables"), powner.location)
            if(iowner.typ != ownersort.get.owner) throw new Parsererror(List("Owner is not of the type owner, but of the type " + xpp(iowner.typ)), powner.location)

            val (ipred : Option[Op], newpreds : List[Op], newaxioms : List[Theorem], newvars : List[Xov]) = ownedby.predicate match {
              case NoOwnershipPredicate => (None, Nil, Nil, Nil)
              case GivenOwnershipPredicate(pred) =>
                val typ = Ownership.owneePredicateType(threadid, iowner, guardedstate)
                inferOp(pred.opsym, typ) match {
                  case None => throw Parsererror(xformat("ownership predicate ~A with type ~A not found", pred, typ), pred.location)
                  case Some(pred) => (Some(pred), Nil, Nil, Nil)
                }
              case GeneratedOwnershipPredicate(predSymbol) =>
                val typ = Ownership.owneePredicateType(threadid, iowner, guardedstate)
                val op = mkcachedop(predSymbol, typ, 0, None)
                val params0 = Ownership.ownerPredicateParams(iowner)
                // The parameters are the thread id, the owner parameters twice and the guarded
                // state twice. The substitution maps the unprimed and primed copies onto them, in
                // the same way as for fields.
                val params = new_static_xov_list(threadid :: params0 ++ params0 ++ List(guardedstate, guardedstate), specvars, Nil)
                val rhs = RGIDefinitions.owneeRawGuarantee(ExprOwnedBy(iownee, iowner, guardedstate, None), threadid, fullstate, ownersort.get)
                val theta = threadid :: params0 ++ params0.map(_.prime_plfma) ++List(guardedstate, guardedstate.prime_plfma) zip params
                val definition = mk_t_f_equiv(OpAp(op, params), rhs.mapping_apply_expr(theta))
                val axiom = Theorem(predSymbol.name, Seq(Nil, List(definition)), Nil, "")
                (Some(op), List(op), List(axiom), params.diff(specvars))
            }
            (ExprOwnedBy(iownee, iowner, guardedstate, ipred), (newpreds, newaxioms, newvars))
          }).unzip

          val (newpred11,newaxioms11,newvars11) = additionalOwnership11.unzip3

          // ASM ownership is checked against this ASM's own local and ghost state, while the
          // submachine state is passed separately.
          val (iasmownershiphierarchy1, additionalOwnership21) = make_asmownershiphierarchy(asmownershiphierarchy, threadid, ownersort, localState ++ ghostState, subState, stateenv, stateSubstlist, specvars, speclist)

          val (newpred21,newaxioms21,newvars21) = additionalOwnership21.unzip3

          // The generated items are concatenated in a fixed order: fields, then expression
          // hierarchy, then ASM hierarchy. Only the variables are deduplicated.
          val newpred = newpred01.flatten ++ newpred11.flatten ++ newpred21.flatten
          val newaxioms = newaxioms01.flatten ++ newaxioms11.flatten ++ newaxioms21.flatten
          val newvars = (newvars01.flatten ++ newvars11.flatten ++ newvars21.flatten).distinct

          // The free non-state variables of each invariant expression are recorded with it and
          // must all be rigid.
          val invexprs : List[InvariantExpression] =
            invariantexpressions.map(preexpr => {
              val pred = infer_state(preexpr, stateenv, stateSubstlist);
              val free = detdifference_eq(pred.free, fullstate);
              val freeflex = free.filter(_.flexiblep);
              if(freeflex.nonEmpty) throw Parsererror(xformat("Flexible non-state variables ~A not allowed", freeflex), preexpr.location)
              InvariantExpression(pred,free);
            })

          val iatomicguards = atomicguards.map(infer_state_formula(_, stateenv, stateSubstlist))

          (ConcurrentDataASM(isFinal,iinvariants,Nil,rely,GlobalSig.true_op,iidle,GlobalSig.true_op,iterminationCriterion,iatomicguards,ownersort,iownershipfields1,
            iownershiphierarchy1,Nil,iasmownershiphierarchy1,invexprs,Nil),newpred,newvars,newaxioms)
        // Sequential ASMs keep only invariants and rely and generate nothing.
        case _ : PreSequentialDataASM =>
          (SequentialDataASM(iinvariants,Nil,rely,GlobalSig.true_op),Nil,Nil,Nil)
      }
    })
  }

  /**
   * For each submachine named as owned, the owner is typed at the owner sort and may only use this
   * ASM's local and ghost state. A generated predicate relates the owner and the submachine's
   * global state before and after a step. Existing predicates are rejected.
   */
  private def make_asmownershiphierarchy(preasmownership : List[PreASMOwnedBy], threadid : Xov, ownersortOpt : Option[OwnerSort],
                                         localState : List[Xov], subState : List[Xov], stateenv : Environment,
                                         stateSubstlist : List[Substitution], specvars : List[Xov], speclist : List[Spec]) :
          (List[ASMOwnedBy1], List[(List[Op], List[Theorem], List[Xov])]) = {

    preasmownership.map { case PreASMOwnedBy(SymbolAndLocation(ownee, owneeloc), owner, predicate) =>
      // check_predataasmtype throws before calling this whenever ASM ownership is declared without
      // an owner sort, so this assertion holds on that path.
      assert(ownersortOpt.isDefined, "Undefined ownersort in make_asmownershiphierarchy!")
      val ownersort = ownersortOpt.get
      val iowner = infer_state_type(owner, ownersort.owner, stateenv, stateSubstlist)

      val ownerNonstateVars = detdifference_eq(iowner.free, localState)
      if(!ownerNonstateVars.isEmpty) throw Parsererror("ASM owner contains variables " + ownerNonstateVars.map(xpp).mkString("{", ", ", "} that are not part of the local (ghost-)state."), owner.location)

      // The named submachine must be one of the machines derived from the imported specs.
      val ownedASM : Option[Machine] = Submachines.getSubmachines(speclist).find(_.name == ownee)
      if(ownedASM.isEmpty)
        throw Parsererror(xformat("Submachine ~A not found - try to import appropriate specification.", ownee), owneeloc)

      if(iowner.free.contains(threadid)) throw Parsererror("Owner field may not depend on the thread id.", owner.location)

      if(iowner.typ != ownersort.owner) throw new Parsererror(List("Owner is not of the type owner, but of the type " + xpp(iowner.typ) + "."), owner.location)

      val (genPred : Option[Op], genAxs : List[Theorem], ownedState : List[Xov], newVars : List[Xov]) = predicate match {
        case NoOwnershipPredicate => (None, Nil, Nil, Nil)
        case GivenOwnershipPredicate(pred) => throw Parsererror("Using an existing ownership predicate for ASMs is currently not supported.", pred.location)
        case GeneratedOwnershipPredicate(predSymbol) =>
          val ownedASMstate = ownedASM.get.globalState
          val typ = Ownership.owneePredicateType(threadid, iowner, ownedASMstate)
          val op = mkcachedop(predSymbol, typ, 0, None)
          val ownerparams = Ownership.ownerPredicateParams(iowner)
          // The parameters are the thread id, the owner parameters twice, then the owned ASM's
          // global state twice. These are the unprimed and primed copies that the substitution
          // below replaces.
          val params = new_static_xov_list(threadid :: ownerparams ++ ownerparams ++ (ownedASMstate ++ ownedASMstate), specvars, Nil)
          val rhs = RGIDefinitions.asmRawGuarantee(ownedASMstate, iowner, threadid, localState ++ subState, ownersort)
          val theta = threadid :: ownerparams ++ ownerparams.map(_.prime_plfma) ++ (ownedASMstate ++ ownedASMstate.map(_.prime_plfma)) zip params
          val definition = mk_t_f_equiv(OpAp(op, params), rhs.mapping_apply_expr(theta))
          val axiom = Theorem(predSymbol.name, Seq(Nil, List(definition)), Nil, s"Generated definition of predicate for ownership of ASM ${ownee.name}.")
          (Some(op), List(axiom), ownedASMstate, params.diff(specvars))
      }

      (ASMOwnedBy1(ownee, iowner, ownedState, genPred), (genPred.toList, genAxs, newVars))
    }.unzip
  }
  
  /**
   * Programs go to the Prog version, which does the real work.
   */
  def inferAtomicSubmachineCalls(pe: PExpr, submachines : List[Machine]): PExpr = {
    pe match {
      case p:Prog => inferAtomicSubmachineCallsProg(p, submachines)
      case _:Expr => ???
      case _:PAp => ???
    }
  }

  /**
   * Rebuilds the program tree with transformed children. Leaves and existing Atomic blocks are
   * returned untouched, so calls already inside an Atomic are never wrapped again. A call to an
   * interface procedure of a sequential submachine becomes its own Atomic with NoMover and a true
   * guard. Parallel, await, forall and the other listed forms are rejected.
   */
  def inferAtomicSubmachineCallsProg(prog: Prog, submachines : List[Machine]): Prog = {
    prog match {
      case Skip => prog
      case Abort => prog
      case _ : Parasg1 => prog
      case _ : Atomic => prog
      case Annotated(optlabel, optaction, assertionlist, optProg) =>
        Annotated(optlabel, optaction, assertionlist, optProg.map(p => inferAtomicSubmachineCalls(p, submachines)))
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        Labeled3(label, proc, optaction, substlist, optProg.map(p => inferAtomicSubmachineCalls(p, submachines)))
      case Comp(p1, p2) =>
        Comp(inferAtomicSubmachineCalls(p1, submachines), inferAtomicSubmachineCalls(p2, submachines))
      case pif: AnyIf =>
        // Compound nodes are rebuilt through their own noeqcheck methods, so each node decides
        // which concrete variant the rebuilt node has.
        pif.AnyIf_noeqcheck(pif.bxp, inferAtomicSubmachineCalls(pif.prog1, submachines), pif.optprog2.map(p => inferAtomicSubmachineCalls(p, submachines)))
      case plet: AnyLet =>
        plet.AnyLet_noeqcheck(plet.vdl, inferAtomicSubmachineCalls(plet.prog, submachines))
      case pchoose: AnyChoose =>
        pchoose.AnyChoose_noeqcheck(pchoose.choosevl,pchoose.simplebxp, inferAtomicSubmachineCalls(pchoose.prog, submachines), inferAtomicSubmachineCalls(pchoose.prog2, submachines))
      case por: AnyPor =>
        por.AnyPor_noeqcheck(inferAtomicSubmachineCalls(por.prog1, submachines), inferAtomicSubmachineCalls(por.prog2, submachines))
      case pwhile: AnyWhile =>
        pwhile.AnyWhile_noeqcheck(pwhile.bxp, inferAtomicSubmachineCalls(pwhile.prog, submachines))
      case pub: UnaryProg =>
        pub.UnaryProg_noeqcheck(inferAtomicSubmachineCalls(pub.prog, submachines))
      case Loop(prog2, pxp) =>
        Loop(inferAtomicSubmachineCalls(prog2, submachines), pxp)
      case _: ReturnProg => prog
      case _: Throw0 => prog
      case tc : TryCatch =>
        TryCatch(inferAtomicSubmachineCalls(tc.prog, submachines), tc.handlers.map {
          case OpHandler(op,prog) => OpHandler(op, inferAtomicSubmachineCalls(prog, submachines))
          case DefaultHandler(prog) => DefaultHandler(inferAtomicSubmachineCalls(prog, submachines))
        })
      case mp: MatchProg =>
        MatchProg(mp.matchVar, mp.matchCases.map(mc => MatchCase(mc.matchPat, inferAtomicSubmachineCalls(mc.prog, submachines))))
      case Call(proc, _) =>
        // The first submachine whose interface contains the procedure decides. Calls to concurrent
        // submachines, or to procedures no submachine offers, stay unchanged.
        submachines.find(_.interface.contains(proc)) match {
          case Some(submachine) if submachine.dataasmtype.isInstanceOf[SequentialDataASM] =>
            Atomic(NoMover, GlobalSig.true_op, prog)
          case _ => prog
        }
      // These forms are rejected with a Usererror that shows the offending program.
      case _: IntPar =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      case _: AnyPar =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      case _: Await =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      case _ : Precall =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      case _ : Bcall =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      case _ : Exprprog =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      case Pblocked =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      case _: Forall =>
        val s = xformat("Invalid program ~A in inferAtomicSubmachineCalls",prog)
        throw new Usererror(List(s))
      // Unlike the other rejected forms, a return assignment raises a Typeerror with a fixed
      // message.
      case _: ReturnAsg =>
        throw Typeerror("Illegal program in inferAtomicSubmachineCalls")
    }
  }
}
