package kiv.automaton

import kiv.expr.{Expr, Op, OpXovConstrs, Type, Xov}
import kiv.prog.{LabOpdecl, Proc}
import kiv.signature.{GlobalSig, SigConstrs, Signature}
import kiv.spec.{BasicdataSpec4, DataspecConstrs, DataspecFct, EnrGenspecConstrs, Spec, Theorem}
import kiv.util.Typeerror
import kiv.parser.{AuxiliaryLabOperation, NormalLabOperation, PreSignature}
import AutomatonSpecUtils._
import kiv.util.Primitive.detdifference_eq
import kiv.printer.Prettyprint.xpp

object AutomatonSpecConstr {
  
  /**
   * Creates global state specification. Global state has its signature
   * constructed from types and names of global shared variables.
   * @param asmname name of the spec-block automaton operates on.
   * @param basespec spec-block containing declarations required by global
   * state variables.
   * @param statevars global variables.
   * @param presignature pre-signature of the specification
   * @return specification defining global state
   */
  def mkGlobalStateSpec(asmname : Symbol, basespec : Spec, statevars : List[Xov], presignature : Option[PreSignature] = None) =  {
    // The name must match the one rebuilt in mkAutomatonStepSpec from the same asmname. For
    // example, asmname 'Foo gives 'mkFoogs.
    val gstateConstrSym = Symbol("mk" + asmname.name + "gs")
    mkStateSpecByXovs(basespec,
                      statevars,
                      Symbol(asmname.name + gstateSortString),
                      gstateConstrSym,
                      gstateVarSym,
                      presignature)
  }
  
  /**
   * Creates local state specification. Local state has its signature
   * constructed from types and names of statically allocated local variables (procedure
   * parameters and allocated variables).
   * @param asmname name of the spec-block automaton operates on
   * @param localstatevars additional list of local variables.
   * @param basespec spec-block containing declarations required by local state variables
   * @param decllist list containing all actions and operations
   * @param allstatevars union of global state variables and local variables defined in automaton dcl
   * @param presignature pre-signature of the specification for local variables
   * @return specification defining local state and list of allocated variables
   */
  def mkLocalStateSpec(asmname : Symbol,
                       localstatevars : List[Xov],
                       basespec : Spec,
                       decllist : List[LabOpdecl],
                       allstatevars : List[Xov],
                       presignature : Option[PreSignature] = None) : (Spec, List[Xov]) =  {
    /* declarations for the variables from procedure parameter lists
     * (except global and local variables) are added to local state spec. */
    val fplLocalXovs = decllist.filter {d : LabOpdecl => 
                                        (d.labdecltype eq NormalLabOperation) || (d.labdecltype eq AuxiliaryLabOperation)}.flatMap (x => 
                                        (detdifference_eq(x.declprocdecl.fpl.fvalueparams, allstatevars) ::: 
                                        x.declprocdecl.fpl.foutparams))
    val localProgXovs = allocatedVarsDecls(decllist)
    // intersect keeps duplicates from its left side, so the error message may list a name more
    // than once.
    val commons = fplLocalXovs.intersect(localProgXovs)
    if (!commons.isEmpty) {
    	// A name that is both a procedure parameter and a locally allocated variable is rejected
    	// here, before the merge below; the distinct call would otherwise fold the two into one
    	// state field without warning.
    	throw Typeerror("The following variables are allocated locally and procedure parameter: " + xpp(commons))
    }
    // The order of this list fixes the constructor's argument order and the selector order.
    // distinct keeps the first occurrence, so a parameter name shared by several procedures
    // becomes a single field.
    val lstatevars : List[Xov] = (localstatevars:::fplLocalXovs:::localProgXovs).distinct
    // The name must match the lstateConstrSym built in mkAutomatonStepSpec. For example, 'Foo
    // gives 'mkFools.
    val lstateConstrSym = Symbol("mk" + asmname.name + "ls")
    (mkStateSpecByXovs(basespec,
                      lstatevars, 
                      Symbol(asmname.name + lstateSortString), 
                      lstateConstrSym, 
                      lstateVarSym,
                      presignature),
    lstatevars)
  }
  
  /**
   * Builds a one-constructor data sort over statevars. It adds one selector and one setter per
   * variable, plus a variable of the new sort.
   */
  private def mkStateSpecByXovs(basespec : Spec, 
                        statevars : List[Xov], 
                        stateSortSym : Symbol, 
                        constrSym : Symbol, 
                        varSym : Symbol,
                        presignature : Option[PreSignature] = None) : Spec
  =  {
    val sort = Type.mkrawtyco(stateSortSym, 0)
    val sorttype = sort.toType
    
    // The argument types follow statevars in order. For example, fields x:nat and y:bool give a
    // constructor of type nat × bool → state sort.
    val constrOp = OpXovConstrs.mkcachedop(constrSym, Type.mkfuntype(statevars.map(_.typ), sorttype), 0, None)
    val selOps = for (x <- statevars) yield {
                        val selectorSym = mkSelSym(x.xovsym)
                        OpXovConstrs.mkcachedop(selectorSym, Type.mkfuntype(List(sorttype), x.typ), 1, None)
                         }
    val setterOps = for (x <- statevars) yield {
                        val setterSym = mkSetSym(x.xovsym)
                        OpXovConstrs.mkcachedop(setterSym, Type.mkfuntype(List(sorttype, x.typ), sorttype), -12, None)
                         }
    
    // Each selector is tied to the operation at the same position in selOps, and so to the same
    // state variable.
    val selectors = for (x <- selOps) yield DataspecFct.mkselector(x, "")
    
    // The variable of the state sort is added to the signature alongside the operations.
    val sortvar = OpXovConstrs.mkcachedxov(varSym, sorttype, false)
    
    val sig = new Signature (
                     List(sort),
                     constrOp :: selOps:::setterOps,
                     Nil,
                     List(sortvar),
                     Nil)
    // The sort and its operations enter the global signature before the data spec below is built
    // from them.
    sig.addsig

    // The sort has exactly one constructor, so every state value has the form constructor(field
    // values). The selectors above read those fields.
    val dataSortDef = DataspecFct.mkdatasortdef(sort.toType, List(DataspecFct.mkconstructordef(constrOp,selectors, "", None)), "", true)

    val resspec = DataspecConstrs.mkbasicdataspec("", List(basespec), List(dataSortDef), List((sortvar,"")), Nil, Nil, "", presignature)
    resspec match {
      case BasicdataSpec4(specname, usedspecs ,dsdefs , varclist ,sizefcts, lessprds, comment,
                          genaxlist, specparams, specparama, specparamd, specs, specg, speca, specd, specl, annotations) => {
        /** We have our local induction */
        val new_genaxlist = genaxlist.map(theorem =>
                                          Theorem(theorem.theoremname,
                                                  theorem.theoremseq,
                                                  theorem.theoremusedfors.filter(_ != "elim"),
                                                  theorem.theoremcomment))
        return BasicdataSpec4(specname, usedspecs, dsdefs, varclist, sizefcts, lessprds, comment,
                             new_genaxlist, specparams,specparama, specparamd, specs, specg, speca, specd, specl, annotations)
      }
      // Any other spec shape is returned as built, with its axioms untouched.
      case _ => return resspec
    }
  }
  /**
   * Creates automaton state specification containg state constructors and its accesor operations
   * @param specname name of the spec-block automaton operates on.
   * @param threadid the id variable of the automaton thread.
   * @param pcSpec specification for type of program counter.
   * @param gstateSpec specification for type of global state.
   * @param lstateSpec specification for type of local state.
   *
   */
  def mkAutomatonStateSpec(specname : String, 
                           threadid : Xov, 
                           pcSpec : Spec, 
                           gstateSpec : Spec, 
                           lstateSpec : Spec,
                           presignature : Option[PreSignature] = None) = {
    val tidType = threadid.typ
    
    // Sort names are formed from specname plus the same suffixes that the state-spec builders
    // append to asmname.name. specname must therefore be that same name, or these sorts will not
    // match the ones defined in gstateSpec and lstateSpec.
    val pcSort = Type.mksort(Symbol(specname + pcSortString))
    
    val pcType = pcSort.toType
    
    val lstateSort = Type.mksort(Symbol(specname + lstateSortString))
    val gstateSort = Type.mksort(Symbol(specname + gstateSortString))
    val lstateType = lstateSort.toType
    val gstateType = gstateSort.toType
    // The state sort is built as a raw type constructor with no arguments, and its type is applied
    // to an empty argument list.
    val stateSort = Type.mkrawtyco(Symbol(specname + stateSortString), 0)
    val stateType = Type.mktyap(stateSort, List())
    val lsfType = Type.mkfuntype(List(tidType), lstateType)
    val pcfType = Type.mkfuntype(List(tidType), pcType)
    
    
    // A state is the global state together with per-thread functions from thread id to local state
    // and to program counter.
    val mkstateType = Type.mkfuntype(List(gstateType, lsfType, pcfType), stateType)
    val constrOp = OpXovConstrs.mkcachedop(stateConstrSym, mkstateType, 0, None)
    
    val gstateSel = OpXovConstrs.mkcachedop(mkSelSym(gstateSym),
                                Type.mkfuntype(List(stateType), gstateType),
                                1, None)
    val lsfSel = OpXovConstrs.mkcachedop(mkSelSym(lstatefVarSym),
                             Type.mkfuntype(List(stateType), lsfType),
                             1, None)
    val pcfSel = OpXovConstrs.mkcachedop(mkSelSym(pcfVarSym),
                             Type.mkfuntype(List(stateType), pcfType),
                             1, None)
    
    // The selectors are listed in the same order as the constructor's arguments: global state,
    // local-state function, pc function.
    val statesels = List(DataspecFct.mkselector(gstateSel, ""),
                         DataspecFct.mkselector(lsfSel, ""),
                         DataspecFct.mkselector(pcfSel, ""))
    
    val gstateSetSym = mkSetSym(gstateSym)
    val gstateSet = OpXovConstrs.mkcachedop(gstateSetSym,
                                Type.mkfuntype(List(stateType, gstateType), stateType),
                                2, None)
    val lsfSetSym = mkSetSym(lstatefVarSym)
    val lsfSet = OpXovConstrs.mkcachedop(lsfSetSym,
                             Type.mkfuntype(List(stateType, lsfType), stateType),
                             2, None)
    val pcfSetSym = mkSetSym(pcfVarSym)
    val pcfSet = OpXovConstrs.mkcachedop(pcfSetSym,
                             Type.mkfuntype(List(stateType, pcfType), stateType),
                             2, None)
    
    val stateVar = OpXovConstrs.mkcachedxov(stateVarSym, stateType, false)
    val lsfVar = OpXovConstrs.mkcachedxov(lstatefVarSym, lsfType, false)
    val pcfVar = OpXovConstrs.mkcachedxov(pcfVarSym, pcfType, false)
    
    // Each state-level variable is paired with an empty comment for the data spec's variable list.
    val cvarlist = List(stateVar, lsfVar, pcfVar).map(x => (x, ""))
    
    val sig = SigConstrs.mksignature(List(stateSort),
                          List(constrOp, gstateSel, lsfSel,
                              pcfSel, gstateSet, lsfSet, pcfSet), Nil,
                          cvarlist.map(x => x._1),
                          Nil)

    sig.addsig
    
    val dataSortDef = DataspecFct.mkdatasortdef(stateSort.toType,
                                 List(DataspecFct.mkconstructordef(constrOp,
                                                                   statesels,
                                                                   "",
                                                                   None)),
                                 "",
                                 true)
    
    // The state spec uses all three component specs so their sorts are available to it.
    val usingSpecs = List(pcSpec, lstateSpec, gstateSpec)
    
    DataspecConstrs.mkbasicdataspec("",
                         usingSpecs,
                         List(dataSortDef),
                         cvarlist,
                         Nil,
                         Nil,
                         "",
                         presignature)
  }
  
  /**
   * Returns a tuple containing automaton step specification and list of proof
   * obligations to proof correctness of the automaton.
   * @param asmname name of the spec-block automaton operates on.
   * @param speclist list of specifications which result specification should
   * use.
   * @param threadid id variable of the asm thread.
   * @param decllist list of declarations of operations which contain code for stuttering
   * steps, seperate automaton actions, or procedures.
   * @param globaldecllist list of declarations of operations which are available to all threats.
   * @param gstatevars global state variables (shared by all threads).
   * @param localvars automaton signature local variables.
   * @param lstatevars local state variables (only accessible to this thread).
   * @param stateSpec specification which defines automaton state.
   * @param labinvariants list of invariant tuples.
   * where a tuple looks like (indexset, formula), where indexset is a list
   * of labels indicating, at which program locations the invariant should hold.
   * an empty list corresponds to a global invariant.
   * @param options list of options for process generation
   */
  def mkAutomatonStepSpec(asmname: Symbol, speclist: List[Spec],
                          threadid : Xov,
                          decllist : List[LabOpdecl],
                          auxdecllist: List[LabOpdecl],
                          atomicdecllist: List[LabOpdecl],
                          globaldecllist: List[LabOpdecl],
                          labinvariants : List[(List[String], Expr)],
                          optrely0 : Option[Expr],
                          initpred : Expr,
                          gstatevars : List[Xov],
                          localvars : List[Xov],
                          lstatevars : List[Xov],
                          stateSpec : Spec,
                          actionSpec : Spec,
                          assertionByLabel : Map[String, Expr],
                          internalLabels : List[String],
                          externalLabels : List[String],
                          options : List[AutomatonOption],
                          proccommentlist : List[(Proc, String)],
                          presignature : Option[PreSignature] = None) : (Spec, List[Theorem], List[Theorem], List[StepData], (Expr, List[(String, Expr) ], Expr, List[(String, String, Boolean) ])) = {
    val tidType = threadid.typ
    val asmnamestring = asmname.name
    // These names are rebuilt from asmname rather than passed in. They must equal those made by
    // mkGlobalStateSpec and mkLocalStateSpec for the same automaton.
    val gstateConstrSym = Symbol("mk" + asmnamestring + "gs")
    val lstateConstrSym = Symbol("mk" + asmnamestring + "ls")
    
    // These types are looked up by name, so they only agree with the earlier specs if
    // asmnamestring is the prefix used there.
    val pcType = Type.mksort(Symbol(asmnamestring + pcSortString)).toType
    val lstateType = Type.mksort(Symbol(asmnamestring + lstateSortString)).toType
    val gstateType = Type.mksort(Symbol(asmnamestring + gstateSortString)).toType
    
    val stateType = Type.mksort(Symbol(asmnamestring + stateSortString)).toType
    val lsfType = Type.mkfuntype(List(tidType), lstateType)
    val pcfType = Type.mkfuntype(List(tidType), pcType)
    
    val actionType = Type.mksort(Symbol(asmnamestring + actionSortString)).toType
    
    val lstepfOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), lstateType)
    val lstepfOp = OpXovConstrs.mkcachedop(lstepfOpSym, lstepfOpType, 0, None)
    
    val gstepfOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), gstateType)
    val gstepfOp = OpXovConstrs.mkcachedop(gstepfOpSym, gstepfOpType, 0, None)
    
    val pcstepfOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), pcType)
    val pcstepfOp = OpXovConstrs.mkcachedop(pcstepfOpSym, pcstepfOpType, 0, None)
    
    
    val initOpType = Type.mkfuntype(List(stateType), GlobalSig.bool_type)
    // init and step use the lowercased automaton name, while inv, ginv, linv and rely keep its
    // original case. For example, "Foo" gives "foo" + initOpString.
    val initOp = OpXovConstrs.mkcachedop(Symbol(asmnamestring.toLowerCase() + initOpString), initOpType, 0, None)
    
    val stepOpType = Type.mkfuntype(List(stateType, actionType, stateType), GlobalSig.bool_type)
    val stepOp = OpXovConstrs.mkcachedop(Symbol(asmnamestring.toLowerCase() + stepOpString), stepOpType, 0, None)
    
    val preOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), GlobalSig.bool_type)
    val preOp = OpXovConstrs.mkcachedop(preOpSym, preOpType, 0, None)
    
    val lstepOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType,
                                          gstateType, lstateType, pcType), GlobalSig.bool_type)
    val lstepOp = OpXovConstrs.mkcachedop(lstepOpSym, lstepOpType, 0, None)

    // define inv, ginv and linv
    val invType = Type.mkfuntype(List(gstateType,
                                      Type.mkfuntype(List(tidType), lstateType),
                                      Type.mkfuntype(List(tidType), pcType)),
                                 GlobalSig.bool_type)
    val invOp = OpXovConstrs.mkcachedop(Symbol(asmnamestring + invOpString), invType, 0, None)
    
    val ginvType = Type.mkfuntype(List(gstateType), GlobalSig.bool_type)
    val ginvOp = OpXovConstrs.mkcachedop(Symbol(asmnamestring + ginvOpString), ginvType, 0, None)
    
    val linvType = Type.mkfuntype(List(gstateType, lstateType, pcType), 
                                 GlobalSig.bool_type)
    val linvOp = OpXovConstrs.mkcachedop(Symbol(asmnamestring + linvOpString), linvType, 0, None)
    
    // The rely operation is declared only when a rely formula is given. Its type is gstate × tid ×
    // gstate → bool.
    val optrely : Option[(Expr, Op)] =
      if (optrely0.isEmpty) None
      else {
        val relyType = Type.mkfuntype(List(gstateType, tidType, gstateType), GlobalSig.bool_type)
        val relyOp = OpXovConstrs.mkcachedop(Symbol(asmnamestring + relyOpString), relyType, 0, None)
        Some((optrely0.get, relyOp))
      }    

    val topops = List(
                 lstepfOp,
                 gstepfOp,                 
                 pcstepfOp,
                 initOp,
                 stepOp,
                 preOp,                 
                 lstepOp,
                 ginvOp,
                 linvOp,
                 invOp).map(x => (x, ""))
    val csig = SigConstrs.mkcsignature(
        Nil, // sorts
        optrely.map(o => (o._2, "")).toList ::: 
        topops,                        // functions
        proccommentlist, // procdecls
        Nil, // theorems
        Nil)
    // The signature is registered before the theorem generator builds any expressions over these
    // operations.
    csig.csigtosig.addsig
    
    val tau = OpXovConstrs.makeop(tauSym, actionType).toInstOp
    
    // Variable generation
    val pcVar = OpXovConstrs.mkxov(pcVarSym)
    val aVar = OpXovConstrs.mkxov(actionVarSym)
    
    val gstate = OpXovConstrs.mkxov(gstateVarSym)
    val lstate = OpXovConstrs.mkxov(lstateVarSym)
    
    val stateOp = OpXovConstrs.makeop(stateConstrSym, Type.mkfuntype(List(gstateType, lsfType, pcfType), stateType))
    
    // Declarations from all used specs are collected for the theorem generator.
    val subspecDecls = speclist flatMap (spec => spec.specdecls)

    val gen = new TheoremGeneratorEnv(gstatevars, localvars, lstatevars, optrely,
                                      initpred, options, subspecDecls,
                                      actionType, gstateType, lstateType, pcType, stateOp,
                                      initOp, stepOp, lstepOp, ginvOp, linvOp, invOp, preOp, gstepfOp, lstepfOp, pcstepfOp,
                                      threadid, tau, aVar, gstate, lstate, pcVar, gstateConstrSym, lstateConstrSym)
    
    // An invariant with an empty label list is global. Global ones are reduced to their formulas,
    // while local ones keep their labels for mkLInvAxiom.
    val (globalinvariants0, localinvariants) = labinvariants.partition { case (label_list, _Expr) =>  label_list.isEmpty }
    val globalinvariants = globalinvariants0.map(_._2)
    
    val invAxiom = gen.mkInvAxiom
    val ginvAxiom = gen.mkGInvAxiom(globalinvariants)
    val linvAxiom = gen.mkLInvAxiom(localinvariants, assertionByLabel, internalLabels) 

    val relyAxiom = gen.mkRelyAxiom
    
    val (baseAxioms, stepDataList, postMap) = gen.generateDeclAxioms(decllist,
                                                                     auxdecllist,
                                                                     atomicdecllist,
                                                                     globaldecllist,
                                                                     externalLabels)
    
    // Normal and auxiliary declarations are passed together and atomic ones separately. Global
    // declarations do not take part in definedness.
    val definednessByLabel = gen.deltaByLabelDecls(decllist:::auxdecllist, 
                                                   atomicdecllist)
    
    val proofObligations = gen.generateProofObligations(labinvariants,
                                                        assertionByLabel,
                                                        stepDataList,
                                                        internalLabels,
                                                        definednessByLabel,
                                                        postMap)
    
    // Only normal steps contribute a (label, nextLabel, gsunchanged) triple. Every other step kind
    // yields nothing.
    val gsunchangedList = (stepDataList.flatMap {
      case normal : StepDataNormal => List((normal.label, normal.nextLabel, normal.gsunchanged))
      case _ => Nil
    })
    
    // The map is sorted by key so the returned list has a fixed order. The result holds the
    // enriched spec, the proof obligations, the follow-up theorems, the step data and the
    // reference expressions. Its axioms are inv, ginv, linv, the declaration axioms and any rely
    // axioms, in that order.
    val refLInvList = gen.ref_linvMap.toList.sortBy(_._1)
    (EnrGenspecConstrs.mkenrichedspec("",
                           List(stateSpec,actionSpec),
                           csig,
                           Nil,
                           invAxiom::ginvAxiom::linvAxiom::baseAxioms:::relyAxiom,
                           Nil,
                           Nil,
                           "",
                           Nil,
                           presignature), 
            proofObligations,
            gen.mkFollowupTheorems(),
            stepDataList,
            (gen.ref_ginvExpr, refLInvList, gen.ref_lstepExpr, gsunchangedList))
  }
}
