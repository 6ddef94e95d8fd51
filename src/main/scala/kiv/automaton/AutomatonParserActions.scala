/*
 * Parser actions that turn parsed automaton and refinement specifications into Spec values,
 * checking names, state variables, procedures and contracts along the way. install_specialactions
 * and install_externallabels build a preliminary action sort and pc sort, each with its own
 * signature, returned as a (PreGenDataspec, Csignature) pair. make_automatonspec receives these
 * pairs as preActionSpecVars and prepcSpecVars. It checks the inputs and infers state variables
 * and procedures, then installs one procedure per declaration with the state made explicit as
 * parameters. It then re-infers each labelled declaration through infer_prelabopdecl. Finally it
 * extends both sorts with mkActionDataSortDef and mkpcDataSortDef and passes everything to
 * AutomatonConstrs. All these steps change the parser's current signature through
 * add_parser_entry, install_presigdefs, installPOpDefs and install_datasortdefs, so a procedure
 * must be installed before the calls to it can be fixed in infer_prelabopdecl.
 */
package kiv.automaton

import kiv.automaton.AutomatonSpecUtils._
import kiv.parser._
import kiv.signature._
import kiv.prog.{Apl, Call, Contract0, Fpl, LabOpdecl, LabOpdeclsWithAssertions, Proc, ProcType}
import kiv.prog.ProcPdlConstrs._
import kiv.spec._
import kiv.spec.DataspecFct.mkpreselector
import kiv.dataasm.Callgraph
import kiv.expr._
import kiv.util._
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.printer.Prettyprint._


/**
 * The self type Parse gives these actions the parser's inference functions and signature
 * installers, which work on the parser's current signature and environments.
 */
trait AutomatonParserActions { this: Parse =>

  /**
   * Runs in order: reserved-name checks, state-variable inference and checks, per-procedure
   * parameter and contract checks, call-graph construction, installation of one procedure per
   * declaration, final inference of the declarations, label and assertion checks, and sort
   * construction. Every failed check throws a Parsererror or Typeerror and nothing is returned.
   */
  def make_automatonspec(specname : String, asmname : Symbol, speclist : List[Spec], speccomment : String,
                         csignature : Csignature, cgenlist : List[Cgen], axiomlist : List[Theorem], theoremlist : List[Theorem],
                         options : List[AutomatonOption], prestatevars : List[PreAnyXov], prelocalstatevars : List[PreAnyXov], preghostvars : List[PreAnyXov], prethreadid : PreAnyXov,
                         prepcSpecVars : (List[String], (PreGenDataspec, Csignature)), preActionSpecVars : (PreGenDataspec, Csignature),
                         initpred : Expr,
                         prelabopprocdeclsWA : List[PreAutomatonDeclsWithAssertions],
                         optrely : Option[PreExpr],
                         presignature : Option[PreSignature]=None) : Spec = {

    // Gathers the symbols of all operations and predicate operations of every used specification,
    // each passed through trimSym, and rejects any that are among reservedAutomatonSyms.
    val specopsyms = detunionmap_eq((x : Spec) => (x.specops:::x.specpops).map(_.opsym), speclist) map trimSym
    val illegalopsyms = detintersection_eq(specopsyms, reservedAutomatonSyms)
    if (!illegalopsyms.isEmpty)
      throw Parsererror("Used specifications define operations with prefixes that are reserved names:" +
        illegalopsyms.map(_.name).mkString(", "))
    // Applies the same reserved-name check to the operations and predicate operations declared at
    // top level; fsts keeps the symbol part of each (declaration, comment) pair.
    val topopsyms = (fsts(csignature.opcommentlist:::csignature.popcommentlist) map (_.opsym)) map trimSym
    val illegalopsyms2 = detintersection_eq(topopsyms, reservedAutomatonSyms)
    if (!illegalopsyms2.isEmpty)
      throw Parsererror("Specifications defines operations with prefixes that are reserved names:" +
        illegalopsyms2.map(_.name).mkString(", "))

    // Top-level variables are checked against reservedAutomatonSyms in the same way.
    val topvarsyms = (fsts(csignature.varcommentlist) map (_.xovsym)) map trimSym
    val illegalvars = detintersection_eq(topvarsyms, reservedAutomatonSyms)
    if (!illegalvars.isEmpty)
      throw Parsererror("Specification defines variables that are reserved names:" +
        illegalvars.mkString(", "))

    // State, local state and ghost variables are checked by symbol before type inference, so
    // reserved names are reported before any type error.
    val illegalstatevars =  detintersection_eq(prestatevars map (_.xovsym) map trimSym, reservedAutomatonSyms)
    if (!illegalstatevars.isEmpty)
      throw Parsererror("Statevariables use prefixes that are reserved names:" +
        illegalstatevars.map(_.name).mkString(", "))

    val illegallocalstatevars =  detintersection_eq(prelocalstatevars map (_.xovsym) map trimSym, reservedAutomatonSyms)
    if (!illegallocalstatevars.isEmpty)
      throw Parsererror("Local statevariables use prefixes that are reserved names:" +
        illegallocalstatevars.map(_.name).mkString(", "))

    val illegalghostvars =  detintersection_eq(preghostvars map (_.xovsym) map trimSym, reservedAutomatonSyms)
    if (!illegalghostvars.isEmpty)
      throw Parsererror("Ghost variables use prefixes that are reserved names:" +
        illegalghostvars.map(_.name).mkString(", "))

    // infer global and local state in order to check the assumed real state for labelled operations
    val (statenv1, stateSubstlist1, _) = inferExprs(Map(), List(Map()), prethreadid::prestatevars:::prelocalstatevars:::preghostvars)
    // The thread id is put at the head of localvars, so the duplicate check below also fires when
    // the thread id is listed again as a local state variable.
    val threadid = infer_xov(prethreadid)
    val gstatevars = prestatevars map infer_xov
    val localvars = threadid :: (prelocalstatevars map infer_xov)
    val ghostvars = preghostvars map infer_xov
    val globalvars = gstatevars ::: ghostvars
    // The order of allvars (local variables first, then global, then ghost) decides the order of
    // accessedstate and modifiedstate below, because both are filtered from allvars.
    val allvars = localvars ::: globalvars

    // distinct compares the inferred variables, so the same symbol declared twice is reported
    // here.
    if (gstatevars.size != gstatevars.distinct.size)
      throw Parsererror("The state variables must be duplication free.")

    if (gstatevars.size != gstatevars.distinct.size)
      throw Parsererror("The state variables must be duplication free.")

    if (localvars.size != localvars.distinct.size)
      throw Parsererror("The local state variables must be duplication free and should not contain the thread ID.")

    if (ghostvars.size != ghostvars.distinct.size)
      throw Parsererror("The ghost variables must be duplication free.")

    // State variables and ghost variables must not overlap, and neither may overlap the local
    // variables including the thread id.
    if (!disjoint_eq(gstatevars, ghostvars)) throw Parsererror("Not disjoint: global statevars and ghostvars.")

    if (!disjoint_eq(globalvars, localvars)) throw Parsererror("Not disjoint: global/ghost and local statevars.")

    // Declarations from all assertion groups are flattened into one list for checks that span
    // groups.
    val prelabopprocdecls = prelabopprocdeclsWA flatMap (_.preAutomatonDecls)

    // check if the procdecls explicitly contain state variables
    // types of the declaration variables may be incompatible with the types of the state variables due to polymorphism
    // but should not be identical to the state variables
    // declaration variables should not end in a number
    for (preprocdecl <- prelabopprocdecls) {
      // Only the inferred parameter list is used here. Later each procedure gets accessed state as
      // extra value parameters and modified state as extra var parameters, so a declared parameter
      // equal to a state variable would appear twice.
      val (_, fpl, _) = tinfer_procdecl(None, preprocdecl.procsym, preprocdecl.preprog, preprocdecl.fpl, statenv1,
        stateSubstlist1, Map())
      val intersect = detintersection_eq(fpl.allparams, allvars)
      if (!intersect.isEmpty)
        throw Typeerror(xformat("State variables ~A are implicit in procedure declaration ~A", intersect, preprocdecl.procsym),
          preprocdecl.fpl.location)
      // Rejects parameters whose name ends in a digit; for example x1 is refused and x is
      // accepted.
      val illegalNamedVars = fpl.allparams filter {vsym => Character.isDigit(vsym.xovsym.name.charAt(vsym.xovsym.name.length - 1))}
      if (!illegalNamedVars.isEmpty)
        throw Typeerror(xformat("Declaration variables ~A in procedure declaration ~A end with numbers", illegalNamedVars, preprocdecl.procsym),
          preprocdecl.fpl.location)

      // check if pre and post are assertions/first order formulas
      preprocdecl.contract match {
        // Each of the three formulas gets a different test: the precondition must be an unprimed
        // predicate-logic formula, the guarantee must pass tl_systemstepp, and the postcondition
        // and each exception formula must pass assertionp. A declaration without a contract skips
        // these checks.
        case Some(PreContract(prepre, preguar, _, _, prepost, preexceptions, _)) =>
          val pre = infer_formula(prepre)
          val guar = infer_formula(preguar)
          val post = infer_formula(prepost)
          preexceptions foreach { case PreOpExceptionSpecification(_, prefma) =>
            val fma = infer_formula(prefma)
            if (!fma.assertionp) {
              throw Typeerror(xformat("ExceptionSpecification formula ~A is not a predicate logic formula", fma), prefma.location)
            }
          }

          if (!pre.unprimedplfmap)
            throw Typeerror(xformat("Precondition ~A is not a predicate logic formula", pre), prepre.location)
          if(!guar.tl_systemstepp)
            throw Typeerror(xformat("Guarantee ~A is not an assertion", guar), preguar.location)
          if(!post.assertionp)
            throw Typeerror(xformat("Postcondition ~A is not a predicate logic formula", post), prepost.location)
        case _ =>
      }
    }

    // check that the call graph does not reference procedures that are not defined in this specification
    val defprocsyms = prelabopprocdecls map (_.procsym.sym)
    // Each body is inferred again to collect the procedure symbols it calls. The resulting list
    // lines up index by index with defprocsyms, which the zip below relies on.
    val calledprocsyms_li = for (predecl <- prelabopprocdecls) yield {
      val body = tinfer_procdecl(None, predecl.procsym, predecl.preprog, predecl.fpl, statenv1, stateSubstlist1, Map())._1
      body.precalled_procsyms
    }
    // Any called symbol not declared in this specification is an error. The location comes from
    // the matching procdeflist entry of presignature, or is None when there is none.
    for ((defprocsym, calledprocsyms) <- defprocsyms zip calledprocsyms_li) {
      val res = detdifference_eq(calledprocsyms, defprocsyms)
      if (!res.isEmpty) throw Typeerror(xformat("Procedure ~A calls undefined procedures ~{~A~^,~}~%", defprocsym, res),
        presignature flatMap (pre => pre.procdeflist find (_.symloc.sym eq defprocsym) map (_.symloc.loc)))
      res
    }

    // compute callgraph of declared procedures
    val edges =
      // One (caller, callee) edge per call; a callee called twice gives two equal edges.
      for ((source, targets) <- defprocsyms zip calledprocsyms_li; target <- targets)
        yield (source, target)
    // The graph is used only to find, for each procedure, the procedures it can reach.
    val callgraph = Callgraph(defprocsyms, edges)

    // construct procdecls using the types inferred from infering the operation contracts
    // collect the value, var, and output parameters and modified and accessed state variables
    // to install operation types
    val (procsymToFpl0, fixasmcalls) = (prelabopprocdecls map { case PreAutomatonDeclaration(_, _, procsymloc, prefpl, laboptype, _,
    optcontract, prebody) =>
      // Infers the body and splits the declared parameters into input, ref and output lists. These
      // are the base onto which the state parameters are appended.
      val (body, Fpl(input, ref, output), _) = tinfer_procdecl(None, procsymloc, prebody, prefpl, statenv1, stateSubstlist1, Map())

      //prepare extraction of accessed and modified variables.
      //also consider calls to subprocedures
      val reachable = callgraph reachableNodes Set(procsymloc.sym)
      // For each reachable callee: its body variables, plus the free variables of its own
      // precondition and of the caller's precondition, count as accessed. Its assigned variables
      // count as modified, except the thread id when it is passed as a var argument to an atomic
      // call. Its determp flag is also collected. unzip3 splits these into three lists of lists.
      val (accessed0, modified0, determ0) = (for (callee <- reachable.toList) yield {
        // The get succeeds because the undefined-call check above already rejected calls to
        // procedures not declared here.
        val callee_decl = prelabopprocdecls find (_.procsym.sym == callee) get;
        val callee_prog = tinfer_procdecl(None, procsymloc, callee_decl.preprog, callee_decl.fpl, statenv1, stateSubstlist1, Map())._1
        //Hier wird leider nur der Body des aufgezogenen untersucht, keine contracts/subroutines.
        val atomiccalls = callee_prog.get_calls.filterType[Call]
        //the thread id passed as var parameter is not counted as modified
        val atomicignore = atomiccalls.flatMap(_.apl.avarparams) find (_ eq threadid) toList

        val callee_pre_read = callee_decl.contract map (contract => infer_formula(contract.pre).free) getOrElse Nil
        val caller_pre_read = optcontract map (contract => infer_formula(contract.pre).free) getOrElse Nil
        (callee_prog.vars ::: callee_pre_read ::: caller_pre_read, detdifference_eq(callee_prog.asgv, atomicignore), List(callee_prog.determp))
      }).unzip3
      // The procedure counts as deterministic only if every reachable body is deterministic, since
      // the flags are combined with &&.
      val (accessed1, modified1, determ) = (accessed0.flatten, modified0.flatten, determ0.flatten.reduce((x,y)=>x && y))
      // Filtering allvars keeps only state variables, drops duplicates and keeps the allvars
      // order. For example, with allvars (tid, l, g) and modified1 (g, x, g), modifiedstate is
      // (g).
      val accessedstate = allvars filter (statexov => accessed1.contains(statexov))
      val modifiedstate = allvars filter (statexov => modified1.contains(statexov))

      // the thread id must not be modified
      if(modifiedstate contains threadid) 
        throw Typeerror ("procedure with symbol "+procsymloc.sym.name+" modifies threadid "+threadid+" in its program")

      // pcf and lsf are not among allvars, so they are found by name among the accessed and
      // modified variables and added only for global operations.
      val pcfVarAcc = (accessed1 find (_.xovsym.name == "pcf"))
      val lsfVarAcc = (accessed1 find (_.xovsym.name == "lsf"))
      val accessedstateGlobal  = accessedstate ++ pcfVarAcc.toList ++ lsfVarAcc.toList
      val pcfVarMod = (modified1 find (_.xovsym.name == "pcf"))
      val lsfVarMod = (modified1 find (_.xovsym.name == "lsf"))
      val modifiedstateGlobal  = modifiedstate ++ pcfVarMod.toList ++ lsfVarMod.toList

      // global operations additionally get pcf and lsf as parameters
      val fpl1 = if(laboptype isGlobal) 
        mkfpl(input ::: detdifference_eq(accessedstateGlobal, modifiedstateGlobal), ref:::modifiedstateGlobal, output)
      else
        mkfpl(input ::: detdifference_eq(accessedstate, modifiedstate), ref:::modifiedstate, output)

      // After the state has been added, the body may use only variables in its extended parameter
      // list; anything else is reported with the procedure's location.
      val additionalNonstateVars = (body.vars.toSet) diff (fpl1.allparams.toSet)
      if (!additionalNonstateVars.isEmpty)
        throw Typeerror(xformat("procedure symbol ~A uses additional non-state variables ~A",procsymloc.sym, additionalNonstateVars.toList), procsymloc.loc)

      // check if procedures are functional
      val funct = body functionalp Some(fpl1.fvalueparams:::fpl1.fvarparams)
      val functp = funct._1.isEmpty && (funct._2.isEmpty || subsetp_eq(output, funct._2.get))

      // Both functional checks apply only to procedures with output parameters.
      if(!(funct._1.isEmpty) && !output.isEmpty)
        throw Parsererror(xformat("procedure symbol ~A reads illegal variables ~A", procsymloc.sym, funct._1.get), procsymloc.loc)
      if(!functp && !output.isEmpty)
        throw Parsererror(xformat("procedure symbol ~A does not always assign the output parameters ~A",
          procsymloc.sym, detdifference_eq(output, funct._2.get)), procsymloc.loc)

      // install the new procedure
      val pdef_arg_types = fpl1.fvalueparams map (_.typ)
      val pdef_ref_types = fpl1.fvarparams map (_.typ)
      val pdef_res_types = fpl1.foutparams map (_.typ)
      val pdef_mode = ProcType(pdef_arg_types, pdef_ref_types, pdef_res_types,GlobalSig.unit_type)
      // The determinism flag computed over all reachable bodies is stored with the procedure
      // definition.
      val pdef = PreSigProc(procsymloc, pdef_mode.proctypeToPreProctype, determ, StringAndLocation("", ZeroLocation))

      // Installs the procedure in the parser signature. It returns the symbol-to-parameter-list
      // pair and a Call to the installed procedure with accessedstate as its middle argument list.
      // infer_prelabopdecl later uses these calls through precall_to_call.
      add_parser_entry(create_proc_entry(pdef), false) match { 
        case Left(errmsg) =>
        throw Typeerror(List(errmsg,"Type error in make_automatonspec_loop"))
        case Right(p) => 
        val proc = p

        ((procsymloc.sym -> fpl1), Call(proc, Apl(List[Xov](), accessedstate, List[Xov]())))
      }
    }).unzip
    // Built from the same declaration list that infer_prelabopdecl walks, so every declared symbol
    // has an entry.
    val procsymToFpl = procsymToFpl0.toMap

    // do the final inference of the operation declarations and fix the procedure calls
    val decllistWithAssertions =
      // Keeps the grouping of declarations with their invariants, now with procedures that call
      // the installed operations.
      prelabopprocdeclsWA map { case PreAutomatonDeclsWithAssertions(_, prelabprocdecls, prelabinvariants) =>
        val ilabopdecls = prelabprocdecls map (infer_prelabopdecl(_, statenv1, stateSubstlist1, fixasmcalls, procsymToFpl))
        val ilabinvariants = prelabinvariants map preLabExprToLabExpr
        LabOpdeclsWithAssertions(ilabopdecls, ilabinvariants)
      }

    val ioptrely = optrely map infer_formula

    // The flattened declarations feed the label, ghost-variable and sort checks below.
    val decllist = decllistWithAssertions flatMap (_.labopdecllist)

    // the next steps partion the declaratins in several lists
    val normalDeclList = decllist filter (_.labdecltype eq NormalLabOperation)
    val auxDeclList = decllist filter (_.labdecltype eq AuxiliaryLabOperation)
    val atomicDeclList = decllist filter (_.labdecltype eq AtomicLabOperation)
    val globalDeclList = decllist filter (_.labdecltype eq GlobalLabOperation)
    
    //generate list of external labels.
    val external_labels = prepcSpecVars._1
    // The external label names come from the pc spec pair built by install_externallabels, and a
    // name listed twice is refused.
    val extDups = get_duplicates(external_labels)
    if(! extDups.isEmpty) 
      throw Typeerror ( "External labels have duplicates: " + xpp(extDups))

    // check for aux. operation in normal and atomic operations in atomic and global operations
    CheckAutomatonSpec.checkNormalDeclProgs(normalDeclList, auxDeclList)
    CheckAutomatonSpec.checkAtomicDeclProgs(atomicDeclList, globalDeclList)

    //infer internal and external labels.
    val (internal_labels, used_external_labels) = allInlinedLabels(decllist) 

    // Checks the declarations against all state variables and the global ones, using the internal
    // and used external labels just computed.
    CheckAutomatonSpec.checkAutomatonSpecDecls(decllist, allvars, globalvars, internal_labels, 
      used_external_labels)

    // check the assertions against the declared state variables
    val assertionByLabel = assertionByLabelDecls(decllist, allvars, speclist)
    // Invariants from all groups are checked together, against the internal labels with inlining
    // removed plus the external labels.
    val ilabinvs = decllistWithAssertions flatMap (_.labinvariants)
    CheckAutomatonSpec.checkAutomatonSpecAssertions(removeInlining(internal_labels) ::: external_labels, allvars, assertionByLabel, ilabinvs, ioptrely) // inlined labels are removed, but not external ones

    // check the usage of the ghost variables
    CheckAutomatonSpec.checkGhostVarsUsage(decllist, ghostvars)

    // An external label used in a program but not declared is an error; this compares labels with
    // detdifference rather than the _eq variant.
    val xExtLabels = detdifference(used_external_labels,external_labels)
    if(! xExtLabels.isEmpty)
      throw Typeerror ("Undefined external labels found: " +  xpp(xExtLabels))

    // Returns the special action constructors and the extended action sort together with its
    // variables.
    val (specialActions, actionDataSortDef) =
      mkActionDataSortDef(asmname.name, threadid, allvars, decllist, preActionSpecVars, speclist, presignature)

    // Uses only the signature half of prepcSpecVars; the label names are passed separately.
    val pcDataSortDef =
      mkpcDataSortDef(asmname.name, threadid = threadid, decllist = decllist, 
	prepcSpecVars = prepcSpecVars._2, internalLabels = internal_labels, externalLabels = external_labels, presignature = presignature)

    // The pc part is passed as a triple of external label names, the pc sort and its variables.
    AutomatonConstrs.mkautomatonspec(specname, asmname, speclist, csignature, cgenlist, axiomlist, theoremlist,
      options, gstatevars, localvars, ghostvars, threadid,
      specialActions, actionDataSortDef, 
      (prepcSpecVars._1, pcDataSortDef._1, pcDataSortDef._2), initpred, 
      decllistWithAssertions, ioptrely, 
      speccomment, presignature)
  }

  /**
   * Only passes the arguments on to AutomatonConstrs.
   */
  def make_automatonproofs(specname : String, basespec : Spec, theoremlist : List[Theorem]) : Spec =
    AutomatonConstrs.mkautomatonproofs(specname, basespec, theoremlist)

  /**
   * Checks that both export and import specs are proof specs whose base is an AutomatonSpec9 with
   * refinement data. It then infers the global abstraction, the local abstractions and the action
   * mapping over the combined state of both specs, checks the abstractions are boolean, and builds
   * the refinement spec.
   */
  def make_automatonrefinement(specname : String, expspec : SpecAndLocation, impspec : SpecAndLocation, speclist : List[Spec],
                               speccomment : String, presignature : PreSignature, cgenlist : List[Cgen], axiomlist : List[Theorem],
                               theoremlist : List[Theorem], preabstraction : Option[PreExpr],
                               prelocalabstractions : List[PreLabExpr],
                               preactionmapping : List[(PreExpr, List[PreExpr])]) : Spec = {
    // Each spec is tested in two steps, first the wrapper and then its base spec, so the casts
    // after these tests do not fail.
    if (!expspec.spec.isInstanceOf[AutomatonProofs])
      throw Typeerror(xformat("Export specification of an automaton refinement specification must be an automaton proofs specification, but ~A is not.",
        expspec.spec), expspec.strloc.loc)
    if (!(expspec.spec.asInstanceOf[AutomatonProofs].basespec.isInstanceOf[AutomatonSpec9]))
      throw Typeerror(xformat("Export specification of an automaton refinement specification must be an automaton proofs specification, but ~A is not.",
        expspec.spec), expspec.strloc.loc)
    val exportspec = expspec.spec.asInstanceOf[AutomatonProofs].basespec.asInstanceOf[AutomatonSpec9]
    if (!impspec.spec.isInstanceOf[AutomatonProofs])
      throw Typeerror(xformat("Import specification of an automaton refinement specification must be an automaton proofs specification, but ~A is not.",
        impspec.spec), impspec.strloc.loc)
    if (!(impspec.spec.asInstanceOf[AutomatonProofs].basespec.isInstanceOf[AutomatonSpec9]))
      throw Typeerror(xformat("Import specification of an automaton refinement specification must be an automaton proofs specification, but ~A is not.",
        impspec.spec), impspec.strloc.loc)
    val importspec = impspec.spec.asInstanceOf[AutomatonProofs].basespec.asInstanceOf[AutomatonSpec9]
    // A spec built without refinement data carries null here and has to be reloaded before it can
    // take part in a refinement.
    if (importspec.refinementData._1 == null || exportspec.refinementData._1 == null)
      throw Typeerror("The automaton specs lack the necessary refinement data. Please reload both automaton specs.")
    // check that the two specs do not have any state var except the thread id in common
    val illegalStateVars = detdifference_eq(detintersection_eq(exportspec.fullState, importspec.fullState),List(exportspec.threadid))
    if(!illegalStateVars.isEmpty)
      throw Typeerror("The following state variables are present in both the import and export spec: "+xpp(illegalStateVars))
    // concatenate type environments of both specs
    val allstatevars = exportspec.completeState:::importspec.completeState
    // If both specs contain a variable with the same symbol, the import spec's entry comes later
    // in the list and wins in the map.
    val stateenv = Map(allstatevars map (xov => (xov.xovsym, xov.typ.typetopretype)) : _*)
    // infer abstraction function
    val abstraction = preabstraction map {pa => {val (env, substlist, _) = inferExpr(stateenv, List(Map()), pa); makeExpr(env, substlist, pa)}}
    // The location of each local abstraction is kept so type errors below can point at it.
    val localabstractions_and_locs =
      for (prelabinv <- prelocalabstractions) yield (preLabExprToLabExpr(prelabinv), prelabinv.preexpr.location)
    // infer action mappings
    val actionmapping = preactionmapping map { melem =>
      {val iexprlist = (for (pex <- melem._1::melem._2) yield {val (env, substlist, _) = inferExpr(stateenv, List(Map()), pex); makeExpr(env, substlist, pex)})
      (iexprlist.head, iexprlist.tail)}
      }
    // type check abstraction
    abstraction match {
      // For a lambda, the body is what must be boolean, so the abstraction may be given as a
      // function of its bound variables.
      case Some(Lambda(_, expr)) =>
        if (expr.typ != GlobalSig.bool_type)
          throw Typeerror(xformat("Abstraction relation is not an expression of type bool: ~A.", expr), preabstraction.get.location)
      case Some(expr) =>
        if (expr.typ != GlobalSig.bool_type)
          throw Typeerror(xformat("Abstraction relation is not an expression of type bool: ~A.", expr), preabstraction.get.location)
      case _ => {/*alles ok, einfach weiter*/}
    }
    // type check local abstractions
    localabstractions_and_locs map {
      // Same rule for each local abstraction; only the check matters, the mapped result is
      // discarded.
      case ((_, Lambda(_, expr)), loc) =>
        if (expr.typ != GlobalSig.bool_type)
          throw Typeerror(xformat("Local abstraction relation is not an expression of type bool: ~A.", expr), loc)
      case ((_, expr), loc) =>
        if (expr.typ != GlobalSig.bool_type)
          throw Typeerror(xformat("Local abstraction relation is not an expression of type bool: ~A.", expr), loc)
    }
    // The export and import specs are put in front of the used specs for the constructed
    // refinement.
    val completespeclist = expspec.spec::impspec.spec::speclist
    AutomatonConstrs.mkautomatonrefinement(specname,expspec.spec, impspec.spec, completespeclist, speccomment, presignature.csignature, cgenlist, axiomlist,
      theoremlist, abstraction, localabstractions_and_locs.map(_._1), actionmapping, Some(presignature))
  }

  
  /** constructs the action datasort from the given pieces
    * 
    */
    
  def mkActionDataSortDef(specname : String, threadid : Xov, allstatevars : List[Xov], decllist : List[LabOpdecl], preActionSpecVars : (PreGenDataspec, Csignature),
                          speclist : List[Spec], presignature : Option[PreSignature]=None) : 
    (List[Constructordef], (Datasortdef, List[(Xov,String)])) = {
    // Extends the preliminary action sort from install_specialactions. Only constructors not
    // already there are installed as new operations, and then selector variables and predicate
    // operations for the whole sort are installed.
    val (instPreActionSpec, instSig) = preActionSpecVars
    // Only the first datatype definition of the preliminary spec is used; an empty list throws
    // here.
    val instPreDatasortdef = instPreActionSpec.predatatycodeflist.head
    val actionPreTyCo = instPreDatasortdef.datatyco
    val actionPreTyAp = PreTyAp(actionPreTyCo, Nil)

    // convert decllist into a corresponding datasort definition and install it

    // create for each normal procedure an invop (with constructor symbol inv[procname])
    // that has as first argument a selector to store the thread id
    // if the procedure has a return value, create also a retop (with selector sym ret[procname])
    // that has as first argument a selector to store the thread id
    val tidSel = mkpreselector(SymbolAndLocation(mkSelSym(threadid.xovsym), ZeroLocation), threadid.typ.typetopretype, 1, "")
    val realdecllist = decllist filter (_.labdecltype eq NormalLabOperation)
    // The state parameters added earlier are removed again, leaving the declared inputs. For a
    // normal procedure put with value params (x, g), where g is a state variable, and output (r),
    // invput has the thread-id selector and .invputx. retput has the thread-id selector and
    // .retputr, and it is created only if hasNormalActionReturn holds for the body.
    val invretConstr = realdecllist.flatMap { decl =>
      val procdecl = decl.declprocdecl
      val invSym = Symbol("inv" + procdecl.procsym.name)
      val retSym = Symbol("ret" + procdecl.procsym.name)
      val invSels = tidSel :: (detdifference_eq(procdecl.fpl.fvalueparams, allstatevars) map (vparam => {
        val selSym = Symbol(".inv" + procdecl.procsym.name + vparam.xovsym.name)
        mkpreselector(SymbolAndLocation(selSym, ZeroLocation), vparam.typ.typetopretype, 1, "")
      }))
      val invActionDef =
        PreConstructorDef(SymbolAndLocation(invSym, ZeroLocation), invSels, 0, StringAndLocation("", ZeroLocation), None)
      val retSels = tidSel :: (decl.declprocdecl.fpl.foutparams map (vparam => {
        val selSym = Symbol(".ret" + decl.declprocdecl.procsym.name + vparam.xovsym.name)
        mkpreselector(SymbolAndLocation(selSym, ZeroLocation), vparam.typ.typetopretype, 1, "")
      }))
      val retActionDef =
        PreConstructorDef(SymbolAndLocation(retSym, ZeroLocation), retSels, 0, StringAndLocation("", ZeroLocation), None)
      if (hasNormalActionReturn(decl.declprocdecl.prog))
        List(invActionDef, retActionDef)
      else
        List(invActionDef)
    }

    // create for each atomic procedure without action an operation
    // atomic[procname] with the thread id, the value parameters and the output parameters as selectors
    // create for each global procedure without action an operation
    // global[procname] with the value parameters and the output parameters as selectors
    val atomicdecllist = decllist filter (decl => (decl.labdecltype eq AtomicLabOperation) && decl.optaction.isEmpty)

    // Atomic declarations without their own action get a single constructor holding the thread id,
    // the non-state inputs and the outputs.
    val atomicStepConstr = atomicdecllist map { decl =>
      val procdecl = decl.declprocdecl
      val atomicSym = mkatomicActionOpSym(procdecl.procsym)
      val atomicSels = tidSel :: (detdifference_eq(decl.declprocdecl.fpl.fvalueparams, allstatevars) map (vparam => {
        val selSym = Symbol(".inv" + procdecl.procsym.name + vparam.xovsym.name)
        mkpreselector(SymbolAndLocation(selSym, ZeroLocation), vparam.typ.typetopretype, 1, "")
      })) ::: (procdecl.fpl.foutparams map (vparam => {
        val selSym = Symbol(".ret" + procdecl.procsym.name + vparam.xovsym.name)
        mkpreselector(SymbolAndLocation(selSym, ZeroLocation), vparam.typ.typetopretype, 1, "")
      }))
      PreConstructorDef(SymbolAndLocation(atomicSym, ZeroLocation), atomicSels, 0, StringAndLocation("", ZeroLocation), None)
    }

    val globaldecllist = decllist filter (decl => (decl.labdecltype eq GlobalLabOperation) && decl.optaction.isEmpty)

    // Global declarations without their own action get a constructor like the atomic one, but with
    // no thread-id selector.
    val globalStepConstr = globaldecllist map { decl =>
      val procdecl = decl.declprocdecl
      val globalSym = mkglobalActionOpSym(procdecl.procsym)
      val globalSels = (detdifference_eq(decl.declprocdecl.fpl.fvalueparams, allstatevars) map (vparam => {
        val selSym = Symbol(".inv" + procdecl.procsym.name + vparam.xovsym.name)
        mkpreselector(SymbolAndLocation(selSym, ZeroLocation), vparam.typ.typetopretype, 1, "")
      })) ::: (procdecl.fpl.foutparams map (vparam => {
        val selSym = Symbol(".ret" + procdecl.procsym.name + vparam.xovsym.name)
        mkpreselector(SymbolAndLocation(selSym, ZeroLocation), vparam.typ.typetopretype, 1, "")
      }))
      PreConstructorDef(SymbolAndLocation(globalSym, ZeroLocation), globalSels, 0, StringAndLocation("", ZeroLocation), None)
    }

    // collect all program labels with their programs, sorted by label
    val progLabels = actionProgByLabel(decllist).toList.sortBy(_._1)

    // generate choose constructors
    // the choose variables are the selectors
    val chooseConstr = progLabels filter { case (_: String, prog: PExpr) => prog.choosep || prog.itlchoosep } map { case (lbl: String, prog: PExpr) =>
      // One constructor per labelled choose program, with a selector for each chosen variable.
      val cSym = Symbol("choose" + lbl)
      val cSels = prog.choosevl map {v =>
        val selSym = mkSelSym(v.xovsym)
        mkpreselector(SymbolAndLocation(selSym, ZeroLocation), v.typ.typetopretype, 1, "")
      }
      PreConstructorDef(SymbolAndLocation(cSym, ZeroLocation), cSels, 0, StringAndLocation("", ZeroLocation), None)
    }

    //generate parallel constructors
    //parallel operations have one parameter
    //or lbl bool
    val orConstr = progLabels filter { case (_, prog: PExpr) => prog.porp || prog.itlporp } map { case (lbl: String, _) =>
      // One constructor per labelled parallel program, carrying a single boolean selector .left.
      val orSym = Symbol("or" + lbl)

      val orActionSel = mkpreselector(SymbolAndLocation(Symbol(".left"), ZeroLocation), GlobalSig.bool_type.typetopretype, 1, "")
      PreConstructorDef(SymbolAndLocation(orSym, ZeroLocation), List(orActionSel), 0, StringAndLocation("", ZeroLocation), None)
    }

    //generate atomic primitve program constructors
    //parameters:
    // * all in variables of prog
    // * all assigned vars, renamed with 0 attached
    val atomicConstr = progLabels filter { case (_, prog: PExpr) => prog.atomicp } map { case (lbl: String, prog: PExpr) =>
      // Selectors for the variables the atomic program reads and for each assigned variable with 0
      // appended to its name before mkSelSym.
      val atomicSym = Symbol("atomic" + lbl)
      val inSels = prog.prog.vars map (xov => mkpreselector(SymbolAndLocation(mkSelSym(xov.xovsym), ZeroLocation), xov.typ.typetopretype, 1, ""))
      val outSels = prog.prog.asgv map (xov => mkpreselector(SymbolAndLocation(mkSelSym(Symbol(xov.xovsym.name +"0")), ZeroLocation), xov.typ.typetopretype, 1, ""))
      PreConstructorDef(SymbolAndLocation(atomicSym, ZeroLocation), inSels:::outSels, 0, StringAndLocation("", ZeroLocation), None)
    }

    //generate constructors for calls of procedures that are not declared in decllist
    val speclistProcs = speclist flatMap (_.specprocs)
    // Calls to procedures declared in this spec are skipped. Any other callee must be a procedure
    // of a used spec, found by reference, or the label is reported.
    val callConstr = progLabels filter {case (_, prog: PExpr) => prog.callp && !(decllist exists (_.declprocdecl.proc eq prog.proc))} map { case (lbl: String, prog: PExpr) =>
      val calledProcdecl = speclistProcs find (_ eq prog.proc)
      if (calledProcdecl.isEmpty) 
        throw Typeerror("Unknown procedure called at label "+ lbl+ ": " + prog.proc.procsym.name)
      val callSym = Symbol("call" + lbl)

      // distinct makes a variable passed in several arguments give one selector.
      val varp = prog.apl.avarparams flatMap (_.vars) distinct
      val outp = prog.apl.aoutparams flatMap (_.vars) distinct;
      val outSels =
        ((varp:::outp) map {v => 
          val selSym = mkSelSym(Symbol(v.xovsym.name + "0"))
          mkpreselector(SymbolAndLocation(selSym, ZeroLocation), v.typ.typetopretype, 1, "")
        })
      PreConstructorDef(SymbolAndLocation(callSym, ZeroLocation), outSels, 0, StringAndLocation("", ZeroLocation), None)
    }

    // The order of this list decides which constructor's selector is kept first when selectors are
    // merged below.
    val addedConstrDefs =
      invretConstr ::: atomicStepConstr ::: globalStepConstr :::
        chooseConstr ::: orConstr ::: atomicConstr ::: callConstr

    val addedPreDataSortDef = PreDatasortdef(actionPreTyCo, Nil, addedConstrDefs, StringAndLocation("", ZeroLocation), false)
    // Only the new constructors become new operations; the preliminary ones were installed by
    // install_specialactions.
    val op_defs = allpredatatycodef_topdefs(addedPreDataSortDef)
    // Merges selectors in constructor order, skipping any already present by memberOf; no new
    // constructors give no selectors.
    val sels = if (addedConstrDefs.isEmpty) List()
    else {
      val sels = addedConstrDefs.tail.foldLeft(addedConstrDefs.head.preselectorlist) { (presels,cd) =>
        presels:::cd.preselectorlist.filterNot(_ memberOf presels)
      }
      sels
    }

    // A selector qualifies when it has priority 1 and a name of a dot followed by a lowercase
    // letter, such as .left.
    val (postdotsels, othersels) =
      sels partition {s => val selname = s.selectorsymloc.sym.name;
                           s.prioint == 1 && selname.length >= 2 &&
                             selname(0) == '.' && 'a' <= selname(1) && selname(1) <= 'z'}
    val vnamepostsels = postdotsels map {sel => (sel.selectorsymloc.sym.name.drop(1), sel)} // remove leading dot
    // After the dot is removed, a name is dropped if it is a but not of the action type, if it
    // names an operation of a used spec, or if it equals the name of another selector.
    val oksels = vnamepostsels filterNot {case (na1, sel1) => // erase pre-defined ones such as al, ar, a
      (na1 == "a" && !(actionPreTyAp pretype_equals sel1.pretype)) ||
        (instPreActionSpec.usedspeclist exists {sp => sp.spec.specops exists (_.opsym.name == na1)}) ||
        (othersels exists {_.selectorsymloc.sym.name == na1})
    }
    // Each remaining selector becomes a variable declaration of the selector's type, named by
    // StringFct.trim_final_digits of the name without its dot.
    val selvardefs = oksels map {case (na, sel) =>
      val pfxsymloc = SymbolAndLocation(Symbol(StringFct.trim_final_digits(na)), sel.selectorsymloc.loc)
      PreSigVar(pfxsymloc, pretypetotype(sel.pretype), sel.pretype, false,
        StringAndLocation("", ZeroLocation))
    }

    // Installs the new constructor operations and selector variables; any error aborts the whole
    // spec.
    val (err1, addedCsig) =
      install_presigdefs(Nil, op_defs, Nil, selvardefs)
    if(!err1.isEmpty)
      throw Typeerror(err1)

    // Adding to the preliminary signature keeps its constructors and variables in the final one.
    val completeSig = instSig.csignature_union(addedCsig)

    val allPreCdefs =
      instPreDatasortdef.preconstructordeflist ::: addedConstrDefs

    val completePreCdefs =
      // Constructors are sorted by their name string, whatever kind of symbol each one uses.
      allPreCdefs.sortBy(pcd => pcd.constructorsym match {
        case SymbolAndLocation(sym, _) => sym.name
        case StringAndLocation(str, _) => str
        case IntAndLocation(int, _) => int.toString
      })

    val completePreDataSortDef =
      PreDatasortdef(actionPreTyCo, Nil, completePreCdefs, StringAndLocation("", ZeroLocation), false)

    val varlist = completeSig.varcommentlist map (_._1)
    // Signature variables, state variables and the boolean variable, without duplicates, are
    // passed as rigid variables for predicate-operation generation under the complete signature.
    val rigvars = (varlist ::: allstatevars ::: List(GlobalSig.bool_var)).distinct
    val (pop_defs, total_sels) =
      GlobalSig.withCurrentSig(completeSig.csigtosig) {
        (list_tuple2_mapcan(allpredatasortdef_popdefs(_: PreDatasortdef, rigvars), List(completePreDataSortDef)))
      }
    // Errors from predicate operations and total selectors are collected together before one
    // exception is thrown.
    val err2 = installPOpDefs(pop_defs)._1
    val err3 =
      install_presigdefs(Nil, total_sels, Nil, Nil)._1
    val err = err2:::err3
    if (!err.isEmpty)
      throw Typeerror(err)

    val actionVars = instPreActionSpec.vardeflist map (x => (vardeftovar(x),x.comment.str))
    // The boolean variable is added to the action variables only when parallel constructors exist.
    val completeVars = if (!orConstr.isEmpty) (GlobalSig.bool_var, "") :: actionVars else actionVars
      
    val actionDatasortdef = predatasortdef_to_datasortdef(completePreDataSortDef)

    // collect special actions
    val specialActions = actionDatasortdef.constructordeflist.filter ( cdef =>
      instPreDatasortdef.preconstructordeflist.filter (_.constructorsym.asInstanceOf[SymbolAndLocation].sym != mktauSym) exists {
        case PreConstructorDef(SymbolAndLocation(sym,_),_,_,_,_) => sym == cdef.constructorop.opsym
        case _ => false
      } )
    (specialActions, (actionDatasortdef, completeVars))
  }

  /** constructs the pc datasort from the given pieces
    * 
    */  

  def mkpcDataSortDef(specname : String, threadid : Xov, decllist : List[LabOpdecl],prepcSpecVars : (PreGenDataspec, Csignature),
                      internalLabels: List[String], externalLabels : List[String], presignature : Option[PreSignature]=None) : (Datasortdef, List[(Xov,String)]) = {
    // Extends the preliminary pc sort from install_externallabels in the same way as the action
    // sort, adding internal labels only.
    val (instPrePCSpec, instSig) = prepcSpecVars
    val instPreDatasortdef = instPrePCSpec.predatatycodeflist.head

    val pcPreTyCo = instPreDatasortdef.datatyco
    val pctype = PreTyAp(pcPreTyCo, Nil)

    val tidtype = threadid.typ
      
    //add labels as constructors for the pc.
    val addedConstrDefs = (for(lab <- internalLabels) yield {
      PreConstructorDef(SymbolAndLocation(Symbol(lab), ZeroLocation), Nil, 0, StringAndLocation("", ZeroLocation), None)
    })
    
    val addedPreDataSortDef = PreDatasortdef(pcPreTyCo, Nil, addedConstrDefs, StringAndLocation("", ZeroLocation), false)
    val op_defs = allpredatatycodef_topdefs(addedPreDataSortDef)
    val (err1, addedCsig) =
      install_presigdefs(Nil, op_defs, Nil, Nil)
    if(!err1.isEmpty)
      throw Typeerror(err1)

    val completeSig = instSig.csignature_union(addedCsig)

    // Uses StringFct.labelless as comparator instead of plain name order.
    val completePreCdefs =
      (instPreDatasortdef.preconstructordeflist ::: addedConstrDefs).sortWith(
        (pcd1, pcd2) => {
          val sym1 = pcd1.constructorsym match {
              case SymbolAndLocation(sym, _) => sym.name
              case StringAndLocation(str, _) => str
              case IntAndLocation(int, _) => int.toString
            }
          val sym2 = pcd2.constructorsym match {
              case SymbolAndLocation(sym, _) => sym.name
              case StringAndLocation(str, _) => str
              case IntAndLocation(int, _) => int.toString
            }
          StringFct.labelless(sym1,sym2)
        }
      )

    val completePreDataSortDef =
      PreDatasortdef(pcPreTyCo, Nil, completePreCdefs, StringAndLocation("", ZeroLocation), false)

    val varlist = completeSig.varcommentlist map(_._1)
    // Unlike the action sort, state variables are not added to the rigid variables here.
    val rigvars = varlist ::: List(GlobalSig.bool_var)
    val (pop_defs, total_sels) =
      GlobalSig.withCurrentSig(completeSig.csigtosig) {
        (list_tuple2_mapcan(allpredatasortdef_popdefs(_: PreDatasortdef, rigvars), List(completePreDataSortDef)))
      }
    val err2 = installPOpDefs(pop_defs)._1
    val err3 =
      install_presigdefs(Nil, total_sels, Nil, Nil)._1
    val err = err2:::err3
    if (!err.isEmpty)
      throw Typeerror(err)

    // Only variables declared in the preliminary pc spec are returned; none are added for labels.
    val completeVars = instPrePCSpec.vardeflist map (x => (vardeftovar(x),x.comment.str))

    val actionDatasortdef = predatasortdef_to_datasortdef(completePreDataSortDef)
    (actionDatasortdef, completeVars)
  }

  /**
   * Builds the preliminary action sort: tau plus the given constructors. It installs the datasort
   * and wraps it in a spec over basespec with a variable a of the action type. It then installs
   * the constructor operations together with a and the selector variables, which follow the same
   * dot rules as mkActionDataSortDef.
   */
  def install_specialactions(asmname : Symbol, basespec : Spec, cdefs : List[PreConstructorDef], loc: Location)
  : (PreGenDataspec, Csignature) = {
    val actionpretyco = PreTyCo(mkactionTypeSym(asmname), 0)
    val actionprety = PreTyAp(actionpretyco, Nil)
    // tau is always added as a constructor of the action sort
    val taudef = PreConstructorDef(SymbolAndLocation(mktauSym, ZeroLocation), Nil, 0, StringAndLocation("", ZeroLocation), None)
    val allcdefs = taudef::cdefs
    val datasortdef = PreDatasortdef(actionpretyco, Nil, allcdefs, StringAndLocation("", ZeroLocation), false)
    val dsdefs = List(datasortdef)
    install_datasortdefs(dsdefs)
    val actionty = pretypetotype(actionprety)
    val gendataspec = PreGenDataspec(StringAndLocation("", ZeroLocation), None, 
      List(SpecAndLocation(basespec, StringAndLocation("", ZeroLocation))), dsdefs,
      List(PreSigVar(SymbolAndLocation(Symbol("a"), ZeroLocation),actionty, actionprety, false,
	StringAndLocation("", ZeroLocation))), Nil, Nil, Nil)
    val op_defs = dsdefs flatMap (allpredatatycodef_topdefs(_))
    var sels : List[PreSelector] = Nil
    // Prepending keeps the selectors in reverse order of first appearance, and memberOf skips any
    // already collected.
    for (cdef <- allcdefs; sel <- cdef.preselectorlist) if (!sel.memberOf(sels)) sels = sel :: sels
    val (postdotsels, othersels) =
      sels partition {s => val selname = s.selectorsymloc.sym.name;
      s.prioint == 1 && selname.length >= 2 &&
	selname(0) == '.' && 'a' <= selname(1) && selname(1) <= 'z'}
    val vnamepostsels = postdotsels map {sel => (sel.selectorsymloc.sym.name.drop(1), sel)} // remove leading dot
    val oksels = vnamepostsels filterNot {case (na1, sel1) => // erase pre-defined ones such as al, ar, a
      (na1 == "a" && !(actionprety pretype_equals sel1.pretype)) ||
        (gendataspec.usedspeclist exists {sp => sp.spec.specops exists (_.opsym.name == na1)}) ||
        (othersels exists {_.selectorsymloc.sym.name == na1})
    }
    val selvardefs = oksels map {case (na, sel) =>
      val pfxsymloc = SymbolAndLocation(Symbol(StringFct.trim_final_digits(na)), sel.selectorsymloc.loc)
      PreSigVar(pfxsymloc, pretypetotype(sel.pretype), sel.pretype, false,
        StringAndLocation("", ZeroLocation))
    }
    // The variable a is installed together with the selector-derived variables.
    val allvardefs = gendataspec.vardeflist ::: selvardefs
    val (err1, csig) = install_presigdefs(Nil, op_defs, Nil, allvardefs)
    if (!err1.isEmpty)
      // Installation errors are reported as a Parsererror at the given location.
      throw Parsererror("Error parsing special actions"::err1, loc)
    (gendataspec, csig)
  }

  /**
   * Builds the preliminary pc sort with one constructor per external label. It keeps each label's
   * location and installs the variable pc plus pcf over it.
   */
  def install_externallabels(asmname : Symbol, basespec : Spec, prethreadid : PreAnyXov, externalLabels : List[StringAndLocation], loc: Location) 
  : (PreGenDataspec, Csignature) = {
    val pcpretyco = PreTyCo(mkpcTypeSym(asmname), 0)
    val pcprety = PreTyAp(pcpretyco, Nil)

    //add labels as constructors for the pc.
    val cdefs = externalLabels map { case StringAndLocation(lab, labloc) =>
      PreConstructorDef(SymbolAndLocation(Symbol(lab), labloc), Nil, 0, StringAndLocation("", ZeroLocation), None)
    }

    
    val datasortdef = PreDatasortdef(pcpretyco, Nil, cdefs, StringAndLocation("", ZeroLocation), false)
    val dsdefs = List(datasortdef)
    
    install_datasortdefs(dsdefs)
    
    val pcty = pretypetotype(pcprety)
    val gendataspec = PreGenDataspec(StringAndLocation("", ZeroLocation), None, 
      List(SpecAndLocation(basespec, StringAndLocation("", ZeroLocation))), dsdefs,
      List(PreSigVar(SymbolAndLocation(Symbol("pc"), ZeroLocation), pcty, pcprety, false,
        StringAndLocation("", ZeroLocation))), Nil, Nil, Nil)

    val op_defs = dsdefs flatMap (allpredatatycodef_topdefs(_))

    //add pcf, which maps thread ids to pc values
    val threadid = infer_xov(prethreadid)
    val prepcfType = Type.mkfuntype(List(threadid.typ), pcty)
    val prepcfVar = PreSigVar(SymbolAndLocation(Symbol("pcf"), ZeroLocation), prepcfType, prepcfType.typetopretype, false, 
        StringAndLocation("", ZeroLocation))
    // pcf is installed in the returned signature but is not in the returned spec's variable list,
    // which holds only pc.
    val allvardefs = prepcfVar :: gendataspec.vardeflist
    
    val (err1, csig) = install_presigdefs(Nil, op_defs, Nil, allvardefs)
    if (!err1.isEmpty)
      throw Parsererror("Error parsing external labels"::err1, loc)

    (gendataspec, csig)
  }
  
  /** The action for parsing an automaton operation declaration.
    */
  private def infer_prelabopdecl(prelabopdecl : PreAutomatonDeclaration, statenv : Environment, stateSubstlist : List[Substitution],
				fixasmcalls : List[kiv.prog.Call], procsymToFpl : Map[Symbol, kiv.prog.Fpl]) : LabOpdecl = {
    // If the declaration has an action, it is inferred first and the body is inferred in the
    // resulting environment, so the action's variables are typed alike in both.
    val (newEnv, newSubst) = //built enviroment from the action.
      if (prelabopdecl.optaction.isEmpty)
	(statenv, stateSubstlist)
      else {
	val (env, subst, _) =
	  inferExpr(statenv, stateSubstlist, prelabopdecl.optaction.get)
	(env, subst)
      }
    val ioptaction = prelabopdecl.optaction map (makeExpr(newEnv, newSubst, _))
    val (body0,_,_) = tinfer_procdecl(None, prelabopdecl.procsym, prelabopdecl.preprog, prelabopdecl.fpl, newEnv, newSubst, Map())
    
    // Replaces the body's pre-calls with the calls to the procedures installed in
    // make_automatonspec.
    val body = body0.precall_to_call(fixasmcalls, None)
    // The parameter list comes from procsymToFpl, so the declaration carries the state parameters,
    // not the declared ones.
    val pd = mkprocdecl(mkparsedproc(prelabopdecl.procsym.sym, Some(prelabopdecl.procsym.loc)), 
      procsymToFpl(prelabopdecl.procsym.sym), body)
    // Pre, guarantee and post are inferred without the tests done in make_automatonspec. Atomic
    // guards are refused, and each exception must name an operation that is not a numeral.
    val infered_contract = prelabopdecl.contract map { contract =>
      val real_pre = infer_formula(contract.pre)
      val real_guar = infer_formula(contract.guar)
      val real_post = infer_formula(contract.post)
      if (contract.atomicguards.nonEmpty)
        throw Typeerror(List("Unexpected atomic guard in contract of automaton spec."), contract.atomicguards.head.location)
      val infered_throw = contract.exceptions map {case PreOpExceptionSpecification(preop, prefma) =>
        val op = infer_anyop(preop.asInstanceOf[PreOp])
        if (op.numeralp) throw Typeerror(List("Unexpected numeral in Exceptionspecification"))
        OpExceptionSpecification(op.asInstanceOf[Op], infer_formula(prefma))
      }
      Contract0(real_pre, real_guar, Nil, real_post,  infered_throw)
    }
    val decl =
      LabOpdecl(prelabopdecl.declname.str, prelabopdecl.optlabel map {_.str},
	pd, prelabopdecl.typ.toAutomatonOperationType, 
	ioptaction, infered_contract, "")
    // Location and source program are set as fields after construction, since the constructor call
    // does not take them.
    decl.location = prelabopdecl.declname.loc
    decl.preprog = prelabopdecl.preprog
    decl
  }
}
