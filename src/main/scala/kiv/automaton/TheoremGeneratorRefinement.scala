package kiv.automaton

import kiv.expr._
import kiv.parser._
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.spec.{AutomatonSpec9, Theorem}
import kiv.util.{Primitive, Typeerror}
import kiv.automaton.AutomatonSpecUtils._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern._
import kiv.expr.OpXovConstrs._
import kiv.expr.ExprConstrs._
import kiv.proof.TreeConstrs._
import kiv.signature.GlobalSig.{bool_type, true_op}
import kiv.util.Basicfuns.el2xl
import kiv.util.Primitive.{detdifference_eq, detintersection}

/**
  * Purpose:  Translate two automata specifications to the proof obligations of the refinement condition proof rule
  */
class TheoremGeneratorRefinement(exportspec : AutomatonSpec9,importspec : AutomatonSpec9,specialVarMap : Map[Type,Xov],
                                 renOp : Op,absOp : Op,gabsOp : Op,labsOp : Op,abstraction : Option[Expr],localabstractions : List[(List[String],Expr)],actionmap : List[(Expr,List[Expr])],globalExportActions:List[NumOp]) {
  //Cache lots of values in order to simplify code

  val tid = importspec.threadid //A special variable symbol representing the identity of a thread
  /**
   * Post-step copies carry a trailing 0, so gs becomes gs0. For tid the same suffix instead names
   * a second thread.
   */
  private def mkVar0(v:Xov) = { mkxov(Symbol(v.xovsym.name+"0")) }
  val tid0 = mkVar0(tid)
  /**
   * A third thread, used when both tid and tid0 are already fixed.
   */
  val tid1 = mkxov(Symbol(tid.xovsym.name+"1"))
  val gs = specialVarMap(importspec.gstateType) //A special variable symbol representing the global state of the automaton
  val gs0 = mkVar0(gs) //A special variable symbol representing the global state of the automaton
  val ls = specialVarMap(importspec.lstateType) //A special variable symbol representing the local state of the automaton
  val ls0 = mkVar0(ls)//A special variable symbol representing the local state of the automaton
  val pc = specialVarMap(importspec.pcType) //A special variable symbol representing the program state of the automaton
  val lsf = specialVarMap(importspec.lsfType) //A variable symbol representing the local (thread) state of the concrete automaton
  val lsf0 = mkVar0(lsf) //A variable symbol representing the local (thread) state of the concrete automaton
  val pcf = specialVarMap(importspec.pcfType) //A variable symbol representing the local program counter of the concrete automaton
  val pcf0 = mkVar0(pcf) //A variable symbol representing the local program counter of the concrete automaton
  val a = specialVarMap(importspec.actionType) //A special variable symbol representing the action performed on the global state
  val s = specialVarMap(importspec.stateType) //A variable symbol representing a concrete state
  val tau = makeop(tauSym,importspec.actionType).toInstOp //A special stuttering action for global state
  /**
   * linvMap pairs labels with local invariants. gsuMap holds triples of label, next label, and
   * whether the global state stays unchanged.
   */
  val (ginvExpr,linvMap,lstepExpr,gsuMap) = importspec.refinementData //The refinement data of the concrete automaton specification.
  val ags = specialVarMap(exportspec.gstateType) //A special variable symbol representing the global state of the abstract automaton
  val ags0 = mkVar0(ags) //A special variable symbol representing the global state of the abstract automaton
  val als = specialVarMap(exportspec.lstateType) //A special variable symbol representing the local state of the abstract automaton
  val als0 = mkVar0(als) //A special variable symbol representing the local state of the abstract automaton
  val apc = specialVarMap(exportspec.pcType) //A special variable symbol representing the program state of the abstract automaton
  val apc0 = mkVar0(apc) //A special variable symbol representing the program state of the abstract automaton
  val alsf = specialVarMap(exportspec.lsfType) //A variable symbol representing the local (thread) state of the abstract automaton
  val alsf0 = mkVar0(alsf) //A variable symbol representing the local (thread) state of the abstract automaton
  val apcf = specialVarMap(exportspec.pcfType) //A variable symbol representing the local program counter of the abstract automaton
  val apcf0 = mkVar0(apcf) //A variable symbol representing the local program counter of the abstract automaton
  val aa = specialVarMap(exportspec.actionType) //A special variable symbol representing the action performed on the global abstract state
  val as = specialVarMap(exportspec.stateType) //A variable symbol representing a abstract state
  val atau = makeop(tauSym,exportspec.actionType).toInstOp //A special stuttering action for global abstract state
  /**
   * The abstract global-state-unchanged map is not needed, because only concrete steps are
   * classified.
   */
  val (aginvExpr,alinvMap,alstepExpr,_) = exportspec.refinementData //The refinement data of the abstract automaton specification.
  val gs_vars = importspec.globalState //The global state variables of the concrete automaton
  val ls_vars = importspec.localState //The local state variables of the concrete automaton
  val ags_vars = exportspec.globalState //The global state variables of the abstract automaton
  val als_vars = exportspec.localState //The local state variables of the abstract automaton

  //Operators used in the theorem generation
  val mkstateOp = makeop(stateConstrSym,Type.mkfuntype(List(importspec.gstateType,importspec.lsfType,importspec.pcfType),importspec.stateType)) //This operator generates a new state value from a global state, local state and program counter
  val mkastateOp = makeop(stateConstrSym,Type.mkfuntype(List(exportspec.gstateType,exportspec.lsfType,exportspec.pcfType),exportspec.stateType)) //This operator generates a new state value from a global abstract state, local abstract state and abstract program counter
  val lstepfOp = makeop(lstepfOpSym,Type.mkfuntype(List(importspec.gstateType,importspec.lstateType,importspec.pcType,importspec.actionType),importspec.lstateType)) //This operator represents the local state update function for conrete actions
  val gstepfOp = makeop(gstepfOpSym,Type.mkfuntype(List(importspec.gstateType,importspec.lstateType,importspec.pcType,importspec.actionType),importspec.gstateType)) //This operator represents the global state update function for conrete actions
  val pcstepfOp = makeop(pcstepfOpSym,Type.mkfuntype(List(importspec.gstateType,importspec.lstateType,importspec.pcType,importspec.actionType),importspec.pcType)) //This operator represents the program counter update function for conrete actions
  val alstepfOp = makeop(lstepfOpSym,Type.mkfuntype(List(exportspec.gstateType,exportspec.lstateType,exportspec.pcType,exportspec.actionType),exportspec.lstateType)) //This operator represents the local state update function for abstract actions
  val agstepfOp = makeop(gstepfOpSym,Type.mkfuntype(List(exportspec.gstateType,exportspec.lstateType,exportspec.pcType,exportspec.actionType),exportspec.gstateType)) //This operator represents the global state update function for abstract actions
  val apcstepfOp = makeop(pcstepfOpSym,Type.mkfuntype(List(exportspec.gstateType,exportspec.lstateType,exportspec.pcType,exportspec.actionType),exportspec.pcType)) //This operator represents the program counter update function for abstract actions
  //Names of the two specs
  private val autname = importspec.name.name
  private val aautname = exportspec.name.name
  //Auxiliary types
  private val lsfType = Type.mkfuntype(List(tid.typ),importspec.lstateType)
  private val pcfType = Type.mkfuntype(List(tid.typ),importspec.pcType)
  private val alsfType = Type.mkfuntype(List(tid.typ),exportspec.lstateType)
  private val apcfType = Type.mkfuntype(List(tid.typ),exportspec.pcType)
  //Ops specific to the two specs
  val stepOp = makeop(Symbol(autname.toLowerCase+stepOpString),Type.mkfuntype(List(importspec.stateType,importspec.actionType,importspec.stateType),bool_type)) //This operator represents the step relation of the concrete automaton
  val astepOp = makeop(Symbol(aautname.toLowerCase+stepOpString),Type.mkfuntype(List(exportspec.stateType,exportspec.actionType,exportspec.stateType),bool_type)) //This operator represents the step relation of the abstract automaton
  val initOp = makeop(Symbol(autname.toLowerCase+initOpString),Type.mkfuntype(List(importspec.stateType),bool_type)) //This operator represents the initialization predicate of the concrete automaton
  val ainitOp = makeop(Symbol(aautname.toLowerCase+initOpString),Type.mkfuntype(List(exportspec.stateType),bool_type)) //This operator represents the initialization predicate of the abstract automaton
  val preOp = makeop(preOpSym,Type.mkfuntype(List(importspec.gstateType,importspec.lstateType,importspec.pcType,importspec.actionType),bool_type)) //This operator defines when a given action can be executed in the current state
  val apreOp = makeop(preOpSym,Type.mkfuntype(List(exportspec.gstateType,exportspec.lstateType,exportspec.pcType,exportspec.actionType),bool_type)) //This operator defines when a given abstract action can be executed in the current abstract state
  val lstepOp = makeop(lstepOpSym,Type.mkfuntype(List(importspec.gstateType,importspec.lstateType,importspec.pcType,importspec.actionType,importspec.gstateType,importspec.lstateType,importspec.pcType),bool_type)) //This operator represents the local step relation of the concrete automaton
  val alstepOp = makeop(lstepOpSym,Type.mkfuntype(List(exportspec.gstateType,exportspec.lstateType,exportspec.pcType,exportspec.actionType,exportspec.gstateType,exportspec.lstateType,exportspec.pcType),bool_type)) //This operator represents the local step relation of the abstract automaton
  val invOp = makeop(Symbol(autname+invOpString),Type.mkfuntype(List(importspec.gstateType,lsfType,pcfType),bool_type)) //This operator represents the invariant of the concrete automaton state
  val ainvOp = makeop(Symbol(aautname+invOpString),Type.mkfuntype(List(exportspec.gstateType,alsfType,apcfType),bool_type)) //This operator represents the invariant of the abstract automaton state
  val ginvOp = makeop(Symbol(autname+ginvOpString),Type.mkfuntype(List(importspec.gstateType),bool_type)) //This operator represents the global invariant of the concrete automaton state
  val aginvOp = makeop(Symbol(aautname+ginvOpString),Type.mkfuntype(List(exportspec.gstateType),bool_type)) //This operator represents the global invariant of the abstract automaton state
  val linvOp = makeop(Symbol(autname+linvOpString),Type.mkfuntype(List(importspec.gstateType,importspec.lstateType,importspec.pcType),bool_type)) //This operator represents the local invariant of the concrete automaton state
  val alinvOp = makeop(Symbol(aautname+linvOpString),Type.mkfuntype(List(exportspec.gstateType,exportspec.lstateType,exportspec.pcType),bool_type)) //This operator represents the local invariant of the abstract automaton state
  /**
    * Returns the pc corresponding to the given label.
    * @param label a label
    * @return expression corresponding to the given label
    */
  def mkpc(label : String) : Expr = {
    makeop(Symbol(label),importspec.pcType).toInstOp
  }

  //Local abstractions without labels hold everywhere, the others only at their labels
  val (fulllocalabstractions0,rangedlocalabstractions) = localabstractions.partition(_._1.isEmpty)
  val fulllocalabstractions = fulllocalabstractions0.map(_._2)
  /**
   * An entry (List("L1","L2"), F) becomes pc = L1 or pc = L2 -> F. All such implications are
   * conjoined with the unrestricted abstractions.
   */
  val localabstractionfma = {
    val rangedlocalabsimps = rangedlocalabstractions.map { case (labels,ass) =>
      val lbleqs = labels.map(label => mkeq(pc,mkpc(label)))
      mkimp(mk_disjunction(lbleqs),ass)
    } //pc = L_1 or ... or pc = L_n -> abstraction
    mk_t_f_conjunction(rangedlocalabsimps:::fulllocalabstractions)
  }

  //Proof obligations for the refinement proof rule

  /**
    * Creates proof obligations that only rename actions.
    */
  def mkRenAxioms(stepData : List[RefinementStepData]) : List[Theorem] = {
    // Each action of an if-then-else contributes both branches; tail drops the test. tau is
    // removed because it already gets its own axiom, and duplicates are removed so each action
    // yields only one axiom.
    val concActl = stepData.flatMap(stepdata => {
      val action = stepdata match {
        case label : RefinementStepDataLabel => label.action
        case global : RefinementStepDataGlobal => global.action
      }
      if(action.app && action.fct.iteopp) action.termlist.tail
      else List(action)
    }).filter(_ != tau).distinct //List of all actions that occur in the code of the concrete specification
    // An action counts as mapped when the first function symbol returned by actFcts matches that
    // of some actionmap key. Unmapped actions get a rename axiom to tau below.
    val missingActions = concActl.filter(act => !actionmap.exists(cact => actFcts(cact._1).head == actFcts(act).head)) //Actions that have not been given a mapping in the actionMap
    val succ = mkeq(mkopap(renOp,tau::ags::alsf::Nil),atau) //ren(tau,s_abs,ls_abs)=tau
    val tauAx = new Theorem("ren-tau",mkseq(Nil,succ::Nil),List("s","ls"),"")
    val renAxList = for(elem <- actionmap) yield { //ren(A_i',s_abs,ls_abs)=A_i'(s,ls) (without xovs)
      val (impact,expactlist) = elem
      // The free variables of the concrete action are excluded from substitution, so its
      // parameters stay variables. All other state variables become selectors on ags and on
      // alsf(tid).
      val succ = mkeq(mkopap(renOp,impact::ags::alsf::Nil),substSel(mk_t_f_disjunction(expactlist),impact.free,gs,ls,ags,mkap(alsf,List(tid)))) //ren(A_i',s_abs,ls_abs)=A_i'(s,ls)
      val actname = actFcts(impact).head.opsym.name
      new Theorem("ren-"+actname,mkseq(Nil,succ::Nil),List("s","ls"),"")
    }
    val missingRenAxList = for(elem <- missingActions) yield { //ren(A,s_abs,ls_abs)=tau for missing A
      val succ = mkeq(mkopap(renOp,elem::ags::alsf::Nil),atau)
      val actname = actFcts(elem).head.opsym.name
      new Theorem("ren-"+actname,mkseq(Nil,succ::Nil),List("s","ls"),"")
    }
    // Mapped actions come first, then the unmapped ones, then tau. Each one produces a theorem
    // named "ren-" plus its function name.
    renAxList:::missingRenAxList:::List(tauAx)
  }

  /**
    * Creates the proof obligation that specifies how the labs predicate is defined.
    */
  def mkLabsAxiom() : Theorem = {
    val prec = mkopap(labsOp,List(gs,ls,pc,ags,als,apc))
    val ls_tid = substSel(tid,Nil,gs,ls,ags,als)
    // The tid selector of the abstract local state, so labs can require matching thread ids.
    val als_tid = mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(exportspec.lstateType),tid.typ)),List(als))
    val succ = mk_t_f_con(mkeq(ls_tid,als_tid),substSel(localabstractionfma,Nil,gs,ls,ags,als))
    new Theorem("labs-def",mkseq(Nil,mkeq(prec,succ)::Nil),List("las","lss"),"")
  }

  /**
    * Creates the proof obligation that specifies how the gabs predicate is defined.
    */
  def mkGabsAxiom() : Theorem = {
    val prec = mkopap(gabsOp,List(gs,lsf,pcf,ags,alsf,apcf))
    // When no global abstraction is given, gabs is defined as true.
    val succ = abstraction.getOrElse(true_op)
    new Theorem("gabs-def",mkseq(Nil,mkeq(prec,succ)::Nil),List("s","ls"),"")
  }

  /**
    * Creates the proof obligation that specifies how the abs predicate is defined.
    */
  def mkAbsAxiom() : Theorem = {
    val prec_state = mkopap(mkstateOp,List(gs,lsf,pcf))
    val prec_astate = mkopap(mkastateOp,List(ags,alsf,apcf))
    val prec = mkopap(absOp,List(prec_state,prec_astate))
    val succ_gabs = mkopap(gabsOp,List(gs,lsf,pcf,ags,alsf,apcf))
    // abs holds when gabs holds for the whole state and labs holds for every thread's local state
    // and pc.
    val succ_labs = mkall(List(tid),mkopap(labsOp,List(gs,mkap(lsf,List(tid)),mkap(pcf,List(tid)),ags,mkap(alsf,List(tid)),mkap(apcf,List(tid)))))
    val succ = mkcon(succ_gabs,succ_labs)
    new Theorem("abs-def",mkseq(Nil,mkeq(prec,succ)::Nil),List("s","ls"),"")
  }

  //Global invariants of both automata before and after the step (trivial ones are left out)
  val ginv_elems : List[Expr] = (substSel(ginvExpr,Nil,gs,ls,ags,als)::
    substSel(ginvExpr,Nil,gs0,ls,ags,als)::
    substSel(aginvExpr,Nil,gs,ls,ags,als)::Nil).filterNot(_ == true_op)

  //Relates the local state functions to the local states of the thread tid
  val lsf_elems : List[Expr] = mkeq(mkap(lsf,List(tid)),ls)::
    mkeq(mkap(lsf0,List(tid)),ls0)::
    mkeq(mkap(alsf,List(tid)),als)::
    mkeq(mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(exportspec.lstateType),tid.typ)),List(mkap(alsf,List(tid)))),tid)::
    mkeq(mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(importspec.lstateType),tid.typ)),List(mkap(lsf,List(tid)))),tid)::
    mkall(List(tid0),mkimp(mkneg(mkeq(tid0,tid)),mkeq(mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(importspec.lstateType),tid.typ)),List(mkap(lsf,List(tid0)))),tid0)))::
    mkall(List(tid0),mkimp(mkneg(mkeq(tid0,tid)),mkeq(mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(exportspec.lstateType),tid.typ)),List(mkap(alsf,List(tid0)))),tid0)))::Nil

  /**
    * Creates the program counter formulas for the antecedent of the step proof obligations
    * @param lab The label of the transition (L_i)
    * @param lab0 The label that follows the transition (L_i')
    * @return list of formulas that go into the antecedent of the proof obligation
    */
  def pcf_elems(lab : String,lab0 : String) : List[Expr] = mkeq(mkap(pcf,List(tid)),mkpc(lab))::
    mkeq(mkap(pcf0,List(tid)),mkpc(lab0))::
    mkeq(mkap(apcf,List(tid)),apc)::Nil

  /**
    * Auxiliary function that creates the additional formulas for the antecedent of the step proof obligations that depend on the label
    * @param lab precondition label
    * @param lab0 postcondition label
    * @return Formulas for the antecedent
    */
  def linv_elems(lab : String,lab0 : String) : List[Expr] = {
    // Both labels must have an entry in linvMap, or get throws. The backquoted patterns compare
    // against the parameter values instead of binding new names. tid is kept out of substitution
    // so it still refers to the stepping thread.
    val (linvElemLab,linvElemLab0) = (linvMap.find{case (`lab`,_) => true case _ => false}.get._2,
      linvMap.find{case (`lab0`,_) => true case _ => false}.get._2) //Resolves the provided labels to the linv values provided by the user
    (substSel(linvElemLab,List(tid),gs,ls,ags,als)::
      substSel(linvElemLab0,List(tid),gs0,ls0,ags,als)::
      mkopap(alinvOp,List(ags,als,apc))::Nil).filterNot(_ == true_op) //Abstract local invariant never depends on a specific pclabel
  }

  //Facts about a second thread tid0
  val other_tid_elems : List[Expr] = mkneg(mkeq(tid,tid0))::
    mkeq(mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(importspec.lstateType),tid.typ)),List(mkap(lsf,List(tid0)))),tid0)::
    mkopap(linvOp,List(gs,mkap(lsf,List(tid0)),mkap(pcf,List(tid0))))::
    mkopap(linvOp,List(gs0,mkap(lsf,List(tid0)),mkap(pcf,List(tid0))))::
    mkopap(alinvOp,List(ags,mkap(alsf,List(tid0)),mkap(apcf,List(tid0))))::Nil

  //Invariants and local abstraction for all threads other than tid
  val all_other_tid_elems1 : List[Expr] = mkall(List(tid0),mkimp(mkneg(mkeq(tid0,tid)),mk_t_f_conjunction(
    mkopap(linvOp,List(gs,mkap(lsf,List(tid0)),mkap(pcf,List(tid0))))::
    mkopap(alinvOp,List(ags,mkap(alsf,List(tid0)),mkap(apcf,List(tid0))))::
    mkopap(labsOp,List(gs,mkap(lsf,List(tid0)),mkap(pcf,List(tid0)),ags,mkap(alsf,List(tid0)),mkap(apcf,List(tid0))))::Nil)))::Nil

  //Invariants and local abstraction for all threads other than tid and tid0
  val all_other_tid_elems2 : List[Expr] = mkall(List(tid1),mkimp(mkcon(mkneg(mkeq(tid1,tid)),mkneg(mkeq(tid1,tid0))),mk_t_f_conjunction(
    mkopap(linvOp,List(gs,mkap(lsf,List(tid1)),mkap(pcf,List(tid1))))::
    mkopap(alinvOp,List(ags,mkap(alsf,List(tid1)),mkap(apcf,List(tid1))))::
    mkopap(labsOp,List(gs,mkap(lsf,List(tid1)),mkap(pcf,List(tid1)),ags,mkap(alsf,List(tid1)),mkap(apcf,List(tid1))))::Nil)))::Nil

  //Invariants of both automata
  val inv_elems : List[Expr] = mkopap(invOp,List(gs,lsf,pcf))::
    mkopap(invOp,List(gs0,lsf0,pcf0))::
    mkopap(ainvOp,List(ags,alsf,apcf))::Nil

  /**
    * Creates proof obligations for each visible step in the concrete program.
    */
  def mkRefinementStepPOsCases(stepData : RefinementStepData,optActTest:Option[(Expr,Expr)],nondetermActionFcts:List[Expr]) : List[Theorem] = {
    val subcaseAction = if(optActTest.isEmpty) stepData.action else optActTest.get._1
    subcaseAction match {
      case Ite(test,act1,act2) =>
        val testSubst = substSel(test,Nil,gs,ls,ags,als)
        val (positiveTest,negativeTest) = if(optActTest.isEmpty) (testSubst,mkneg(testSubst)) else (mkcon(optActTest.get._2,testSubst),mkcon(optActTest.get._2,mkneg(testSubst)))
        mkRefinementStepPOsCases(stepData,Some(act1,positiveTest),nondetermActionFcts):::mkRefinementStepPOsCases(stepData,Some(act2,negativeTest),nondetermActionFcts)
      case _ =>
        // Constant actions are compared by themselves, applied actions by their function. The
        // actionmap keys and nondetermActionFcts use the same convention.
        val act_fct = if(subcaseAction.instopp) subcaseAction else subcaseAction.fct
        actionmap.find {case (aAction,_) => if(aAction.instopp) aAction == act_fct else aAction.fct == act_fct} match {
          case None => mkRefinementStepPOsTau(stepData,optActTest,"tau") //Action is not mapped, i.e. stuttering (tau)
          case Some((a_act,a_actl)) =>
            // Deterministic obligations are used only when none of the mapped abstract actions'
            // functions is among the nondeterministic abstract operations.
            if(detintersection(a_actl.flatMap(actFcts),nondetermActionFcts).isEmpty) {
              mkRefinementStepPOsDeterm(stepData,optActTest,actionName(subcaseAction)) //All mapped abstract actions are deterministic
            } else {
              mkRefinementStepPOIndeterm(stepData,optActTest,actionName(subcaseAction))::Nil //Some mapped abstract action is indeterministic
          }
        }
    }
  }
  def mkRefinementStepPOs(stepDatas : List[RefinementStepData]) : List[Theorem] = {
    val nondetermActionFcts = mappedIndetermActions.map(a => if(a.instopp) a else a.fct)
    stepDatas.flatMap(mkRefinementStepPOsCases(_,None,nondetermActionFcts))
  }
  //Proof obligations for stuttering actions
  def mkRefinementStepPOsTau(stepDataObj : RefinementStepData,optActTest:Option[(Expr,Expr)],uniqueActionName : String) : List[Theorem] = stepDataObj match {
    case RefinementStepDataLabel(label,action,nextLabel,indeterm) =>
      val (realAction,addPre) = optActTest.getOrElse((action,true_op))
      val addPreSubst = if(addPre != true_op) substSel(addPre,Nil,gs,ls,ags,als)::Nil else Nil
      val pres_inv = ginv_elems:::lsf_elems:::pcf_elems(label,nextLabel):::linv_elems(label,nextLabel)
      // An indeterministic step is stated with the lstep relation. Otherwise it is stated as the
      // precondition plus equations for the new global state, local state and pc given by the step
      // functions.
      val lstep_base = if(indeterm) mkopap(lstepOp,List(gs,ls,mkpc(label),realAction,gs0,ls0,mkpc(nextLabel))) else
        mk_t_f_conjunction(mkopap(preOp,List(gs,ls,mkpc(label),realAction))::
          mkeq(gs0,mkopap(gstepfOp,List(gs,ls,mkpc(label),realAction)))::
          mkeq(ls0,mkopap(lstepfOp,List(gs,ls,mkpc(label),realAction)))::
          mkeq(mkpc(nextLabel),mkopap(pcstepfOp,List(gs,ls,mkpc(label),realAction)))::Nil)
      val gabs_base = gabsAp(gs,lsf,pcf,ags,alsf,apcf)
      val labs_base = labsApSpecificPC(gs,ls,label,ags,als,apc)
      val labs_tid0 = labsAp(gs,mkap(lsf,tid0::Nil),mkap(pcf,tid0::Nil),ags,mkap(alsf,tid0::Nil),mkap(apcf,tid0::Nil)) //labs(s,ls(tid'),pc(tid'),s_abs,ls_abs(tid'),pc_abs(tid'))
      val thm_name = "step-absstep-"+label+"-"+nextLabel+"-"+uniqueActionName

      val pres_C = addPreSubst:::pres_inv:::all_other_tid_elems1:::lstep_base::gabs_base::labs_base::Nil
      // A stuttering step must keep the abstraction with the same abstract state, now using the
      // concrete post-state at nextLabel.
      val succ_C = mk_t_f_con(gabsAp(gs0,lsf0,pcf0,ags,alsf,apcf),labsApSpecificPC(gs0,ls0,nextLabel,ags,als,apc))

      val pres_D = addPreSubst:::pres_inv:::other_tid_elems:::all_other_tid_elems2:::lstep_base::gabs_base::labs_base::labs_tid0::Nil
      val succ_D = labsAp(gs0,mkap(lsf,tid0::Nil),mkap(pcf,tid0::Nil),ags,mkap(alsf,tid0::Nil),mkap(apcf,tid0::Nil))

      // gsuMap must contain an entry for every (label, nextLabel) pair reached here, or get
      // throws. Its boolean decides whether the "-other" obligation is produced.
      val globalStateUnchanged = gsuMap.find {case (`label`,`nextLabel`,_) => true case _ => false}.get._3
      val theorem = new Theorem(thm_name+"-same",mkseq(pres_C,succ_C::Nil),Nil,"")
      // When the step leaves the global state unchanged, the local abstractions of other threads
      // cannot be affected, so only the "-same" obligation is produced.
      theorem::(if(globalStateUnchanged) Nil
      else new Theorem(thm_name+"-other",mkseq(pres_D,succ_D::Nil),Nil,"")::Nil) //Other threads only need to be considered if the global state may change

    // A global step has no labels, so it is stated on whole states: abs must be preserved while
    // the abstract state stays the same.
    case RefinementStepDataGlobal(name,action) =>
      val (realAction,addPre) = optActTest.getOrElse((action,true_op))
      val addPreSubst = if(addPre != true_op) substSel(addPre,Nil,gs,ls,ags,als)::Nil else Nil
      val prec_state = mkopap(mkstateOp,List(gs,lsf,pcf))
      val prec_state0 = mkopap(mkstateOp,List(gs0,lsf0,pcf0))
      val prec_astate = mkopap(mkastateOp,List(ags,alsf,apcf))
      val step_base = mkopap(stepOp,List(prec_state,realAction,prec_state0))
      val abs_base = mkopap(absOp,List(prec_state,prec_astate))
      val precs = addPreSubst:::inv_elems:::step_base::abs_base::Nil
      val succ = mkopap(absOp,List(prec_state0,prec_astate))
      val theorem = new Theorem("step-absstep-"+name+"-tau",mkseq(precs,succ::Nil),Nil,"")
      List(theorem)
  }
  /**
   * The abstract step is global, so it is stated with the abstract step relation on whole abstract
   * states; ags0, alsf0 and apcf0 stay free. Only the concrete entries of tid are updated: lsf at
   * tid gets ls0 and pcf at tid gets nextLabel.
   */
  def mkRefinementStepPOsDetermGlobalAbsstep(stepDataObj : RefinementStepDataLabel,optActTest:Option[(Expr,Expr)],uniqueActionName : String) : List[Theorem] = stepDataObj match {
    case RefinementStepDataLabel(label,action,nextLabel,indeterm) =>  //Symbolic execution case
      val (realAction,addPre) = optActTest.getOrElse((action,true_op))
      // tid becomes the tid selector of ls, so the action names the thread that owns the local
      // state.
      val realAction_subst = realAction.subst(List(tid),List(substSel(tid,Nil,gs,ls,ags,als)),true,false) //Replace tid with tid(s,ls) in the action of the step
      val addPreSubst = if(addPre != true_op) substSel(addPre,Nil,gs,ls,ags,als)::Nil else Nil
      val pres_inv = ginv_elems:::lsf_elems:::pcf_elems(label,nextLabel):::linv_elems(label,nextLabel)
      val lstep_base = if(indeterm) mkopap(lstepOp,List(gs,ls,mkpc(label),realAction_subst,gs0,ls0,mkpc(nextLabel))) else
        mk_t_f_conjunction(mkopap(preOp,List(gs,ls,mkpc(label),realAction_subst))::
          mkeq(gs0,mkopap(gstepfOp,List(gs,ls,mkpc(label),realAction_subst)))::
          mkeq(ls0,mkopap(lstepfOp,List(gs,ls,mkpc(label),realAction_subst)))::
          mkeq(mkpc(nextLabel),mkopap(pcstepfOp,List(gs,ls,mkpc(label),realAction_subst)))::Nil)
      val ginv_ags0 = if(aginvExpr != true_op) List(substSel(aginvExpr,Nil,gs,ls,ags0,als)) else Nil //Abstract global invariant for the new abstract global state, left out if trivial
      val gabs_base = gabsAp(gs,lsf,pcf,ags,alsf,apcf)
      val labs_base = labsApSpecificPC(gs,ls,label,ags,als,apc)
      val labs_tid0 = labsAp(gs,mkap(lsf,tid0::Nil),mkap(pcf,tid0::Nil),ags,mkap(alsf,tid0::Nil),mkap(apcf,tid0::Nil)) //labs(s,ls(tid'),pc(tid'),s_abs,ls_abs(tid'),pc_abs(tid'))
      val thm_name = "step-absstep-"+label+"-"+nextLabel+"-"+uniqueActionName

      // get throws if no entry fits. mkRefinementStepPOsCases only routes here after it has found
      // a mapping. Applied actions match on their function symbol, constant actions on equality.
      val (c_act,a_actl) = if(realAction.app) actionmap.find {case (aAction,_) => aAction.app && aAction.fct == realAction.fct}.get else actionmap.find {case (aAction,_) => aAction == realAction}.get //Find the right case in the actionMap for the intermediate action.
      // The formal parameters of the actionmap entry are renamed to the actual arguments of the
      // step. With entry (Put(v), [APut(v)]) and step Put(x0) this gives APut(x0). State variables
      // are then replaced by selectors, except the step's own free variables.
      val a_actl_subst = (if(realAction.app) a_actl.map(_.subst(el2xl(c_act.termlist),realAction.termlist,true,false)) else a_actl).map(act => substSel(act,realAction_subst.free,gs,ls,ags,als))
      val prec_astate = mkopap(mkastateOp,List(ags,alsf,apcf))
      val succ_astate0 = mkopap(mkastateOp,List(ags0,alsf0,apcf0))
      val a_actl_step = a_actl_subst.map(act => mkopap(astepOp,List(prec_astate,act,succ_astate0)))

      val pres_A = addPreSubst:::pres_inv:::all_other_tid_elems1:::a_actl_step:::ginv_ags0:::lstep_base::gabs_base::labs_base::Nil
      val succ_A = mk_t_f_conjunction(gabsAp(gs0,FunctionModification(lsf,List(tid),ls0),
        FunctionModification(pcf,List(tid),mkpc(nextLabel)),ags0,alsf0,apcf0)::
        labsApSpecificPC(gs0,ls0,nextLabel,ags0,mkap(alsf0,tid::Nil),mkap(apcf0,tid::Nil))::Nil)

      val pres_B = addPreSubst:::pres_inv:::other_tid_elems:::all_other_tid_elems2:::a_actl_step:::ginv_ags0:::lstep_base::gabs_base::labs_base::labs_tid0::Nil
      val succ_B = labsAp(gs0,mkap(lsf,tid0::Nil),mkap(pcf,tid0::Nil),ags0,mkap(alsf0,tid0::Nil),mkap(apcf0,tid0::Nil))
      val theorem = new Theorem(thm_name+"-same",mkseq(pres_A,succ_A::Nil),Nil,"")
      val theorem2 = new Theorem(thm_name+"-other",mkseq(pres_B,succ_B::Nil),Nil,"")
      theorem::theorem2::Nil
  }
  /**
   * The abstract step is local, so it is stated with the abstract step functions on tid's abstract
   * local state. The conclusion also requires that the precondition of at least one mapped
   * abstract action holds.
   */
  def mkRefinementStepPOsDetermLocalAbsstep(stepDataObj : RefinementStepDataLabel,optActTest:Option[(Expr,Expr)],uniqueActionName : String) : List[Theorem]  = stepDataObj match {
    case RefinementStepDataLabel(label,action,nextLabel,indeterm) =>  //Symbolic execution case
      val (realAction,addPre) = optActTest.getOrElse((action,true_op))
      val realAction_subst = realAction.subst(List(tid),List(substSel(tid,Nil,gs,ls,ags,als)),true,false) //Replace tid with tid(s,ls) in the action of the step
      val addPreSubst = if(addPre != true_op) substSel(addPre,Nil,gs,ls,ags,als)::Nil else Nil
      val pres_inv = ginv_elems:::lsf_elems:::pcf_elems(label,nextLabel):::linv_elems(label,nextLabel)
      val lstep_base = if(indeterm) mkopap(lstepOp,List(gs,ls,mkpc(label),realAction_subst,gs0,ls0,mkpc(nextLabel))) else
        mk_t_f_conjunction(mkopap(preOp,List(gs,ls,mkpc(label),realAction_subst))::
          mkeq(gs0,mkopap(gstepfOp,List(gs,ls,mkpc(label),realAction_subst)))::
          mkeq(ls0,mkopap(lstepfOp,List(gs,ls,mkpc(label),realAction_subst)))::
          mkeq(mkpc(nextLabel),mkopap(pcstepfOp,List(gs,ls,mkpc(label),realAction_subst)))::Nil)
      val ginv_ags0 = if(aginvExpr != true_op) List(substSel(aginvExpr,Nil,gs,ls,ags0,als)) else Nil //Abstract global invariant for the new abstract global state, left out if trivial
      val gabs_base = gabsAp(gs,lsf,pcf,ags,alsf,apcf)
      val labs_base = labsApSpecificPC(gs,ls,label,ags,als,apc)
      val labs_tid0 = labsAp(gs,mkap(lsf,tid0::Nil),mkap(pcf,tid0::Nil),ags,mkap(alsf,tid0::Nil),mkap(apcf,tid0::Nil)) //labs(s,ls(tid'),pc(tid'),s_abs,ls_abs(tid'),pc_abs(tid'))
      val thm_name = "step-absstep-"+label+"-"+nextLabel+"-"+uniqueActionName

      val (c_act,a_actl) = if(realAction.app) actionmap.find {case (aAction,_) => aAction.app && aAction.fct == realAction.fct}.get else actionmap.find {case (aAction,_) => aAction == realAction}.get //Find the right case in the actionMap for the intermediate action
      val a_actl_subst = (if(realAction.app) a_actl.map(_.subst(el2xl(c_act.termlist),realAction.termlist,true,false)) else a_actl).map(act => substSel(act,realAction_subst.free,gs,ls,ags,als))
      val a_act_pre_aps = a_actl_subst.map(act => {
        // tid becomes the tid selector of the abstract local state als.
        val act_subst = act.subst(List(tid),List(mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(exportspec.lstateType),tid.typ)),List(als))),true,false) //Replace tid with the thread id of the abstract local state
        mkopap(apreOp,List(ags,als,apc,act_subst))
      })
      // These are hypotheses that, if an abstract action is enabled, the abstract post-state
      // values are given by its step functions. The conclusion then has to show enabledness
      // separately.
      val a_act_pre_ap_imps = a_actl_subst.map(act => {
        val act_subst = act.subst(List(tid),List(mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(exportspec.lstateType),tid.typ)),List(als))),true,false) //Replace tid with the thread id of the abstract local state
        mk_t_f_imp(mkopap(apreOp,List(ags,als,apc,act_subst)),
          mk_t_f_conjunction(mkeq(ags0,mkopap(agstepfOp,List(ags,als,apc,act_subst)))::
            mkeq(als0,mkopap(alstepfOp,List(ags,als,apc,act_subst)))::
            mkeq(apc0,mkopap(apcstepfOp,List(ags,als,apc,act_subst)))::Nil))
      })

      val pres_A = addPreSubst:::pres_inv:::all_other_tid_elems1:::a_act_pre_ap_imps:::ginv_ags0:::lstep_base::gabs_base::labs_base::Nil
      val succ_A = mk_t_f_conjunction(mk_t_f_disjunction(a_act_pre_aps)::
        gabsAp(gs0,lsf0,pcf0,ags0,FunctionModification(alsf,List(tid),als0),
          FunctionModification(apcf,List(tid),apc0))::
        labsApSpecificPC(gs0,ls0,nextLabel,ags0,als0,apc0)::Nil)

      val pres_B = addPreSubst:::pres_inv:::other_tid_elems:::all_other_tid_elems2:::a_act_pre_ap_imps:::ginv_ags0:::lstep_base::gabs_base::labs_base::labs_tid0::Nil
      val succ_B = labsAp(gs0,mkap(lsf,tid0::Nil),mkap(pcf,tid0::Nil),ags0,mkap(alsf,tid0::Nil),mkap(apcf,tid0::Nil))
      val theorem = new Theorem(thm_name+"-same",mkseq(pres_A,succ_A::Nil),Nil,"")
      val theorem2 = new Theorem(thm_name+"-other",mkseq(pres_B,succ_B::Nil),Nil,"")
      theorem::theorem2::Nil
  }
  /**
    * Auxiliary function to determine if an action is global (in contrast to local)
    * @param concAction The concrete action that we wish to check
    * @return True iff the abstract action associated with concAction is global
    */
  private def mapsToGlobalAction(concAction : Expr) : Boolean = {
    // For an if-then-else action both branches are looked up. Every looked-up action must have an
    // actionmap entry, or a Typeerror is thrown.
    val concActions = if(concAction.itep) concAction.fma2::concAction.fma3::Nil else concAction::Nil //Consider both concrete actions in the case of if-then-else actions
    val absActions = concActions.flatMap(concAction => {
      if(concAction.instopp) {
        val aactions = actionmap.find {case (aAction,aActions) => aAction == concAction}
        if(aactions.isEmpty) throw Typeerror("Cannot find action "+concAction+" in actionMap") else aactions.get._2
      } else {
        val aactions = actionmap.find {case (aAction,aActions) => aAction.fct == concAction.fct}
        if(aactions.isEmpty) throw Typeerror("Cannot find action "+concAction.fct+" in actionMap") else aactions.get._2
      }
    }) //All abstract actions mapped to the concrete actions

    val absActionFcts = absActions.map(a => if(a.instopp) a.rawop else a.fct.rawop) //If a is a InstOp, use its rawop, otherwise the rawop of its fct.
    // The step is global if any abstract operation mapped to it is one of globalExportActions.
    !Primitive.disjoint_eq(absActionFcts,globalExportActions) //Return true iff the mapped abstract actions intersect with the global actions.
  }

  def mkRefinementStepPOsDeterm(stepDataObj : RefinementStepData,optActTest:Option[(Expr,Expr)],uniqueActionName : String) : List[Theorem] = {
    stepDataObj match {
      case sdl@RefinementStepDataLabel(_,_,_,_) =>
        val realAction = if(optActTest.isDefined) optActTest.get._1 else sdl.action
      val absStepIsGlobal = mapsToGlobalAction(realAction)
        if(absStepIsGlobal) mkRefinementStepPOsDetermGlobalAbsstep(sdl,optActTest,uniqueActionName)
        else mkRefinementStepPOsDetermLocalAbsstep(sdl,optActTest,uniqueActionName)
      case RefinementStepDataGlobal(name,action) =>
        val (realAction,addPre) = optActTest.getOrElse((action,true_op))
        val addPreSubst = if(addPre != true_op) substSel(addPre,Nil,gs,ls,ags,als)::Nil else Nil
        val prec_state = mkopap(mkstateOp,List(gs,lsf,pcf))
        val prec_state0 = mkopap(mkstateOp,List(gs0,lsf0,pcf0))
        val prec_astate = mkopap(mkastateOp,List(ags,alsf,apcf))
        val succ_astate0 = mkopap(mkastateOp,List(ags0,alsf0,apcf0))
        val step_base = mkopap(stepOp,List(prec_state,realAction,prec_state0))
        val abs_base = mkopap(absOp,List(prec_state,prec_astate))
        val realAction_fct = if(realAction.instopp) realAction else realAction.fct
        val (c_act,a_actl) = actionmap.find{case (c_act,_) => if(c_act.instopp) c_act == realAction_fct else c_act.fct == realAction_fct}.get //Find the right case in the actionMap for the intermediate action.
        val a_actl_subst = (if(realAction.app) a_actl.map(_.subst(el2xl(c_act.termlist),realAction.termlist,true,false)) else a_actl).map(act => substSel(act,realAction.free,gs,ls,ags,als))
        val a_actl_step = a_actl_subst.map(act => mkopap(astepOp,List(prec_astate,act,succ_astate0)))
        val precs = addPreSubst:::inv_elems:::step_base::abs_base::Nil
        val succ = mk_t_f_ex(List(ags0,alsf0,apcf0),mk_t_f_con(mk_t_f_disjunction(a_actl_step),mkopap(absOp,List(prec_state0,succ_astate0))))
        val theorem = new Theorem("step-absstep-"+name+"-"+actionName(realAction),mkseq(precs,succ::Nil),Nil,"")
        List(theorem)
    }
  }
  //Proof obligations for concrete steps that are mapped to an indeterministic abstract action
  def mkRefinementStepPOIndetermLocalAbsstep(stepDataObj : RefinementStepDataLabel,optActTest:Option[(Expr,Expr)],uniqueActionName : String) : Theorem = stepDataObj match {
      case RefinementStepDataLabel(label,action,nextLabel,indeterm) => //Symbolic execution case
        val (realAction,addPre) = optActTest.getOrElse((action,true_op))
        val addPreSubst = if(addPre != true_op) substSel(addPre,Nil,gs,ls,ags,als)::Nil else Nil
        val pres_inv = ginv_elems:::lsf_elems:::pcf_elems(label,nextLabel):::linv_elems(label,nextLabel)
        val lstep_base = if(indeterm) mkopap(lstepOp,List(gs,ls,mkpc(label),realAction,gs0,ls0,mkpc(nextLabel))) else
          mk_t_f_conjunction(mkopap(preOp,List(gs,ls,mkpc(label),realAction))::
            mkeq(gs0,mkopap(gstepfOp,List(gs,ls,mkpc(label),realAction)))::
            mkeq(ls0,mkopap(lstepfOp,List(gs,ls,mkpc(label),realAction)))::
            mkeq(mkpc(nextLabel),mkopap(pcstepfOp,List(gs,ls,mkpc(label),realAction)))::Nil)
        val gabs_base = gabsAp(gs,lsf,pcf,ags,alsf,apcf)
        val labs_base = labsApSpecificPC(gs,ls,label,ags,als,apc)
        val thm_name = "step-absstep-"+label+"-"+nextLabel+"-"+uniqueActionName

        val (c_act,a_actl) = actionmap.find {case (aAction,_) => aAction.fct eq realAction.fct}.get //Find the right case in the actionMap for the intermediate action
        val a_actl_subst = (if(realAction.app) a_actl.map(_.subst(el2xl(c_act.termlist),realAction.termlist,true,false)) else a_actl).map(act => substSel(act,realAction.free,gs,ls,ags,als))
        val a_actl_lstep = a_actl_subst.map(act => mkopap(alstepOp,List(ags,als,apc,act,ags0,als0,apc0)))
        
        val precs = addPreSubst:::pres_inv:::other_tid_elems:::all_other_tid_elems1:::lstep_base::gabs_base::labs_base::Nil
        val succ = mkex(List(ags0,als0,apc0),mk_t_f_conjunction(mk_t_f_disjunction(a_actl_lstep)::
          mkopap(aginvOp,List(ags0))::
          gabsAp(gs0,lsf0,pcf0,ags0,FunctionModification(alsf,List(tid),als0),
            FunctionModification(apcf,List(tid),apc0))::
          labsApSpecificPC(gs0,ls0,nextLabel,ags0,als0,apc0)::
          labsAp(gs0,mkap(lsf,tid0::Nil),mkap(pcf,tid0::Nil),ags0,mkap(alsf,tid0::Nil),mkap(apcf,tid0::Nil))::Nil))
        val theorem = new Theorem(thm_name,mkseq(precs,succ::Nil),Nil,"")
        theorem
  }
  def mkRefinementStepPOIndetermGlobalAbsstep(stepDataObj : RefinementStepDataLabel,optActTest:Option[(Expr,Expr)],uniqueActionName : String) : Theorem = stepDataObj match {
    case RefinementStepDataLabel(label,action,nextLabel,indeterm) => //Symbolic execution case
      val (realAction,addPre) = optActTest.getOrElse((action,true_op))
      val addPreSubst = if (addPre != true_op) substSel(addPre, Nil, gs, ls, ags, als) :: Nil else Nil
      val pres_inv = ginv_elems ::: lsf_elems ::: pcf_elems(label, nextLabel) ::: linv_elems(label, nextLabel)
      val lstep_base = if (indeterm) mkopap(lstepOp, List(gs, ls, mkpc(label), realAction, gs0, ls0, mkpc(nextLabel))) else
        mk_t_f_conjunction(mkopap(preOp, List(gs, ls, mkpc(label), realAction)) ::
          mkeq(gs0, mkopap(gstepfOp, List(gs, ls, mkpc(label), realAction))) ::
          mkeq(ls0, mkopap(lstepfOp, List(gs, ls, mkpc(label), realAction))) ::
          mkeq(mkpc(nextLabel), mkopap(pcstepfOp, List(gs, ls, mkpc(label), realAction))) :: Nil)
      val gabs_base = gabsAp(gs, lsf, pcf, ags, alsf, apcf)
      val labs_base = labsApSpecificPC(gs, ls, label, ags, als, apc)
      val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))
      val succ_astate0 = mkopap(mkastateOp, List(ags0, alsf0, apcf0))

      val (c_act, a_actl) = actionmap.find { case (aAction, _) => aAction.fct eq realAction.fct }.get //Find the right case in the actionMap for the intermediate action
      val a_actl_subst = (if (realAction.app) a_actl.map(_.subst(el2xl(c_act.termlist), realAction.termlist, true, false)) else a_actl).map(act => substSel(act, realAction.free, gs, ls, ags, als))
      val a_actl_step = a_actl_subst.map(act => mkopap(astepOp, List(prec_astate, act, succ_astate0)))

      val precs = addPreSubst ::: pres_inv ::: all_other_tid_elems1 ::: lstep_base :: gabs_base :: labs_base :: Nil
      // The concrete post-state is built from the pre-state functions with only tid's entries
      // updated, not from lsf0 and pcf0.
      val prec_state0 = mkopap(mkstateOp, List(gs0, FunctionModification(lsf, List(tid), ls0), FunctionModification(pcf, List(tid), mkpc(nextLabel))))
      val succ = mk_t_f_ex(List(ags0, alsf0, apcf0), mk_t_f_con(mk_t_f_disjunction(a_actl_step), mkopap(absOp, List(prec_state0, succ_astate0))))
      val thm_name = "step-absstep-" + label + "-" + nextLabel + "-" + uniqueActionName
      val theorem = new Theorem(thm_name, mkseq(precs, succ :: Nil), Nil, "")
      theorem
  }
  def mkRefinementStepPOIndeterm(stepDataObj : RefinementStepData,optActTest:Option[(Expr,Expr)],uniqueActionName : String) : Theorem = {
    stepDataObj match {
      case sdl@RefinementStepDataLabel(_,_,_,_) =>
        val realAction = if(optActTest.isDefined) optActTest.get._1 else sdl.action
        val absStepIsGlobal = mapsToGlobalAction(realAction)
        if(absStepIsGlobal) mkRefinementStepPOIndetermGlobalAbsstep(sdl,optActTest,uniqueActionName)
        else mkRefinementStepPOIndetermLocalAbsstep(sdl,optActTest,uniqueActionName)
      case RefinementStepDataGlobal(name,action) =>
        val (realAction,addPre) = optActTest.getOrElse((action,true_op))
        val addPreSubst = if(addPre != true_op) substSel(addPre,Nil,gs,ls,ags,als)::Nil else Nil
        val prec_state = mkopap(mkstateOp,List(gs,lsf,pcf))
        val prec_state0 = mkopap(mkstateOp,List(gs0,lsf0,pcf0))
        val prec_astate = mkopap(mkastateOp,List(ags,alsf,apcf))
        val succ_astate0 = mkopap(mkastateOp,List(ags0,alsf0,apcf0))
        val step_base = mkopap(stepOp,List(prec_state,realAction,prec_state0))
        val abs_base = mkopap(absOp,List(prec_state,prec_astate))
        val (c_act,a_actl) = actionmap.find {case (aAction,_) => aAction.fct eq realAction.fct}.get //Find the right case in the actionMap for the intermediate action
        val a_actl_subst = (if(realAction.app) a_actl.map(_.subst(el2xl(c_act.termlist),realAction.termlist,true,false)) else a_actl).map(act => substSel(act,realAction.free,gs,ls,ags,als))
        val a_actl_step = a_actl_subst.map(act => mkopap(astepOp,List(prec_astate,act,succ_astate0)))
        val precs = addPreSubst:::inv_elems:::step_base::abs_base::Nil
        val succ = mk_t_f_ex(List(ags0,alsf0,apcf0),mk_t_f_con(mk_t_f_disjunction(a_actl_step),mkopap(absOp,List(prec_state0,succ_astate0))))
        new Theorem("step-absstep-"+name+"-"+uniqueActionName,mkseq(precs,succ::Nil),Nil,"")
    }
  }
  /**
    * Creates a proof obligation for the initialization of the refinement proof.
    */
  def mkRefinementInitPO() : Theorem = {
    val state = mkopap(mkstateOp,List(gs,lsf,pcf))
    val astate = mkopap(mkastateOp,List(ags,alsf,apcf))
    val precs = mkopap(initOp,List(state))::mkopap(invOp,List(gs,lsf,pcf))::Nil
    // Every initial concrete state that satisfies the invariant needs an initial abstract state
    // that is related to it by abs.
    val succ = mk_t_f_ex(List(ags,alsf,apcf),mk_t_f_con(mkopap(ainitOp,List(astate)),mkopap(absOp,List(state,astate))))
    new Theorem("abs-init",mkseq(precs,succ::Nil),Nil,"")
  }

  //Proof obligation for the main theorem

  /**
    * Creates a proof obligation that is sufficient for the refinement condition of the two automaton specifications.
    */
  def mkAbsTheorem() : Theorem = {
    val prec_state = mkopap(mkstateOp,List(gs,lsf,pcf))
    val prec_state0 = mkopap(mkstateOp,List(gs0,lsf0,pcf0))
    val prec_astate = mkopap(mkastateOp,List(ags,alsf,apcf))
    val succ_astate0 = mkopap(mkastateOp,List(ags0,alsf0,apcf0))
    val step_base = mkopap(stepOp,List(prec_state,a,prec_state0))
    val abs_base = mkopap(absOp,List(prec_state,prec_astate))
    val ren_base = mkeq(mkopap(renOp,List(a,ags,alsf)),aa)
    val precs = inv_elems:::step_base::abs_base::ren_base::Nil
    // If the renamed action is tau, abs must still hold with the unchanged abstract state.
    // Otherwise an abstract successor must exist that is reached by aa and is related to the
    // concrete post-state by abs.
    val succ = mkite(mkeq(aa,atau),mkopap(absOp,List(prec_state0,prec_astate)),mk_t_f_ex(List(ags0,alsf0,apcf0),mk_t_f_con(mkopap(astepOp,List(prec_astate,aa,succ_astate0)),mkopap(absOp,List(prec_state0,succ_astate0)))))
    new Theorem("abs-theorem",mkseq(precs,succ::Nil),Nil,"")
  }
  /**
    * Auxiliary function that applies the gabs fma to create the state abstraction relation.
    * @param gsExpr replaces gs
    * @param lsfExpr replaces lsf
    * @param pcfExpr replaces pcf
    * @param agsExpr replaces ags
    * @param alsfExpr replaces alsf
    * @param apcfExpr replaces apcf
    * @return result of the substitutions
    */
  private def gabsAp(gsExpr : Expr,lsfExpr : Expr,pcfExpr : Expr,agsExpr : Expr,alsfExpr : Expr,apcfExpr : Expr) : Expr = {
    abstraction.getOrElse(true_op).subst(List(gs,lsf,pcf,ags,alsf,apcf),List(gsExpr,lsfExpr,pcfExpr,agsExpr,alsfExpr,apcfExpr),true,false)
  }
  /**
    * Auxiliary function that applies the labs fma to create the local state abstraction relation.
    * @param gsExpr replaces gs
    * @param lsExpr replaces ls
    * @param pcExpr replaces pc
    * @param agsExpr replaces ags
    * @param alsExpr replaces als
    * @param apcExpr replaces apc
    * @return result of the substitutions
    */
  private def labsAp(gsExpr : Expr,lsExpr : Expr,pcExpr : Expr,agsExpr : Expr,alsExpr : Expr,apcExpr : Expr) : Expr = {
    // labs also requires that the concrete and abstract local states belong to the same thread.
    val (ls_tid,als_tid) = (substSel(tid,Nil,gsExpr,lsExpr,agsExpr,alsExpr),mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(exportspec.lstateType),tid.typ)),List(alsExpr)))
    // pc and apc are replaced before selector substitution, so that the label tests in
    // localabstractionfma refer to the given pc expressions.
    val localabstraction0 = localabstractionfma.subst(List(pc,apc),List(pcExpr,apcExpr),true,false)
    mk_t_f_con(mkeq(ls_tid,als_tid),substSel(localabstraction0,Nil,gsExpr,lsExpr,agsExpr,alsExpr))
  }
  /**
    * Auxiliary function that applies the labs fma for a specific pclabel to create the local state abstraction relation.
    * @param gsExpr replaces gs
    * @param lsExpr replaces ls
    * @param pclabel - a label from the program
    * @param agsExpr replaces ags
    * @param alsExpr replaces als
    * @param apcExpr replaces apc
    * @return result of the substitutions
    */
  private def labsApSpecificPC(gsExpr : Expr,lsExpr : Expr,pclabel : String,agsExpr : Expr,alsExpr : Expr,apcExpr : Expr) : Expr = {
    val (ls_tid,als_tid) = (substSel(tid,Nil,gsExpr,lsExpr,agsExpr,alsExpr),mkopap(makeop(mkSelSym(tid.xovsym),Type.mkfuntype(List(exportspec.lstateType),tid.typ)),List(alsExpr)))
    // Only the abstractions listed for pclabel and the unrestricted ones are kept, so no pc test
    // remains. With ((L1,L2),F), ((L3),G) and unrestricted H, pclabel L1 gives F and H.
    val rangedabstractions_for_pclabel = rangedlocalabstractions.filter(r => r._1.contains(pclabel)).map(_._2)
    val localabstraction = mk_conjunction(rangedabstractions_for_pclabel:::fulllocalabstractions)
    val localabstraction0 = localabstraction.subst(List(pc,apc),List(mkpc(pclabel),apcExpr),true,false)
    mk_t_f_con(mkeq(ls_tid,als_tid),substSel(localabstraction0,Nil,gsExpr,lsExpr,agsExpr,alsExpr))
  }

  /**
   * Collects the actions of the abstract atomic and global label operations whose procedure is not
   * deterministic.
   */
  private def mappedIndetermActions : List[Expr] =
    exportspec.labopdecllist.filter(ldecl => (ldecl.labdecltype eq AtomicLabOperation) || (ldecl.labdecltype eq GlobalLabOperation)).flatMap(ldecl => {
      if(!ldecl.declproc.determp) atomicStepAction(ldecl,true)::Nil
      else Nil
    })

  /**
   * Drops the test of if-then-else actions. For example, if(b,A(x),C) gives List(A, C): an applied
   * action gives its function, a constant action gives itself.
   */
  private def actFcts(act : Expr) : List[Expr] = {
    if(act.app && act.fct.iteopp) act.termlist.tail.flatMap(actFcts)
    else if(act.instopp) List(act) else List(act.fct)
  } //For a instopp action act, List(act) is returned. If act is of the form if(f,A,B), this routine recursively calculates actFcts(A):::actFcts(B)

  /**
   * Calculates a mapping from Labels in the automaton to a RefinementStepData
   * @return Label-Mapping
   */
  def mkRefinementStepData() : List[RefinementStepData] = {
    val normalDecls = importspec.labopdecllist.filter(ldecl => ldecl.labdecltype eq NormalLabOperation)
    val auxDecls = importspec.labopdecllist.filter(ldecl => ldecl.labdecltype eq AuxiliaryLabOperation)
    val atomicDecls = importspec.labopdecllist.filter(ldecl => ldecl.labdecltype eq AtomicLabOperation)
    val globalDecls = importspec.labopdecllist.filter(ldecl => ldecl.labdecltype eq GlobalLabOperation)
    val normalDeclData = normalDecls.flatMap(decl =>{
      val correctProg = inlineAuxiliaryCalls(decl.declprocdecl.prog,"",decl.declprocdecl,auxDecls,None,None)
      // Input variables are the value parameters that are not part of the state. Their post-step
      // copies carry a trailing 0.
      val inputVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams,importspec.fullState)
      val exVars = inputVars.map(xov => mkxov(Symbol(xov.xovsym.name+"0")))
      // Without an annotated action, the invocation action is inv followed by the procedure name,
      // applied to tid and the renamed inputs. An annotated action has its inputs renamed the same
      // way.
      val invActionAp = if(decl.optaction.isEmpty) {
        val invActionType = Type.mkfuntype(tid.typ::inputVars.map(_.typ),importspec.actionType)
        val invOp = makeop(Symbol("inv"+decl.declprocdecl.procsym.name),invActionType)
        mkopap(invOp,tid::exVars)
      } else {
        decl.optaction.get.subst(inputVars,exVars,true,false)
      } //If the Action of the LabOperation is not set, use a generated inv action, otherwise use the set action.
      // Normal operations must carry a label, or get throws.
      val label = RefinementStepDataLabel(decl.optlabel.get,invActionAp,progNextLabels(correctProg).head,false)
      label::mkStepDataNormalProg(correctProg,"",Nil,decl.declprocdecl,None)
    }) //Mappings for the normal Label Operations
    val atomicDeclData = atomicDecls.map(decl =>
      RefinementStepDataLabel(decl.optlabel.get,atomicStepAction(decl,true),atomicStepReturnLabel(decl),!decl.declproc.determp)
    ) //Mappings for the atomic Label Operations
    val globalDeclData = globalDecls.map(decl =>
      RefinementStepDataGlobal(decl.declprocdecl.procsym.name.replace("#",""),globalStepAction(decl))
    ) //Mappings for the global steps
    (normalDeclData:::atomicDeclData:::globalDeclData).distinct
  }

  /**
    * Calculates a mapping from Labels in the automaton to a RefinementStepData
    * @param alpha a program from the automaton
    * @param label the current label that leads into alpha
    * @param nextCompLabels From right to left: The nextLabels for the program components that follow the current program component.
    *                       When we leave a component (either left to right or from below), we hence have to drop the first entry of this list.
    * @param procdecl the main acc procedure
    * @param customAction the action annotated at the current label, if any
    * @return RefinementStepData that applies to alpha inline-expanded with aux label operations.
    */
  def mkStepDataNormalProg(alpha : PExpr, label : String,nextCompLabels : List[String], procdecl : Procdecl,customAction:Option[Expr]) : List[RefinementStepDataLabel] = {
    def labelOrReturn(label : String,nextCompLabels : List[String]) = if(label.nonEmpty) List(RefinementStepDataLabel(label,substAction(customAction),nextCompLabels.head,false)) else Nil
    // The labels are by-name parameters, so the head calls inside them are never evaluated when
    // label is empty. Passing them by value would throw on an empty next-label list for unlabeled
    // components.
    def bothLabels(label : String,leftLab : => String,rightLab : => String) = if(label.nonEmpty) List(RefinementStepDataLabel(label,substAction(customAction),leftLab,false),RefinementStepDataLabel(label,substAction(customAction),rightLab,false)) else Nil
    alpha match {
      case ap : PAp => throw Typeerror("mkStepDataNormalProg: "+Prettyprint.xpp(ap)+" not supported as a program.")
      case expr : Expr => throw Typeerror("mkStepDataNormalProg: Expression "+Prettyprint.xpp(expr)+" not supported as a program.")
      // A labeled component that starts with an Await is a blocked edge to the next label. The
      // appended "" keeps head defined when neither prog2 nor the enclosing components supply a
      // label.
      case Comp(Annotated(Some(optlabel),_,_,Some(_ : Await)),prog2) => List(RefinementStepDataLabel(optlabel,substAction(customAction),((progNextLabels(prog2):::nextCompLabels):+"").head,false)) //BlockedEdge
      // prog1 is continued by the first label of prog2, which is pushed in front of the outer
      // continuation; prog2 keeps the outer continuation. prog2 must yield at least one label or
      // head throws.
      case Comp(prog1,prog2) => { //Comp rule
        mkStepDataNormalProg(prog1,"",progNextLabels(prog2).head::nextCompLabels,procdecl,None):::
          mkStepDataNormalProg(prog2,"",nextCompLabels,procdecl,None)
      }
      // An aborting component gets a step from its label back to the same label.
      case Abort => if(label.nonEmpty) List(RefinementStepDataLabel(label,substAction(customAction),label,false)) else Nil
      case Parasg1(_) | Skip | Atomic(_, _, _) | Call(_,_) | Loop(_, _) => labelOrReturn(label,nextCompLabels)
      // The labeled step leads to the first label of the body. The body then continues with the
      // outer continuation.
      case Let(_, _) => (if(label.nonEmpty) List(RefinementStepDataLabel(label,substAction(customAction),progNextLabels(alpha.prog).head,false)) else Nil):::mkStepDataNormalProg(alpha.prog,"",nextCompLabels,procdecl,None)
      case Itllet(_, _) => {
        val nextLabel = (progNextLabels(alpha.prog):::nextCompLabels).head
        RefinementStepDataLabel(label,substAction(customAction),nextLabel,false)::mkStepDataNormalProg(alpha.prog,"",nextCompLabels,procdecl,None)
      }
      // Without an else branch, the false edge goes directly to the label after the if.
      case If0(_, _, _) => bothLabels(label,progNextLabels(alpha.prog1).head,if(alpha.optprog2.nonEmpty) progNextLabels(alpha.prog2).head else nextCompLabels.head):::mkStepDataNormalProg(alpha.prog1,"",nextCompLabels,procdecl,None):::mkStepDataNormalProg(alpha.prog2,"",nextCompLabels,procdecl,None)
      case Por(_, _) => bothLabels(label,progNextLabels(alpha.prog1).head,progNextLabels(alpha.prog2).head):::mkStepDataNormalProg(alpha.prog1,"",nextCompLabels,procdecl,None):::mkStepDataNormalProg(alpha.prog2,"",nextCompLabels,procdecl,None)
      case Itlif0(_, _, _) => {
        val nextLabel1 = (progNextLabels(alpha.prog1):::nextCompLabels).head
        val nextLabel2 = (progNextLabels(alpha.prog2):::nextCompLabels).head
        RefinementStepDataLabel(label,substAction(customAction),nextLabel1,false)::RefinementStepDataLabel(label,substAction(customAction),nextLabel2,false)::(mkStepDataNormalProg(alpha.prog1,"",nextCompLabels,procdecl,None)):::mkStepDataNormalProg(alpha.prog2,"",nextCompLabels,procdecl,None)
      }
      case Itlpor(_, _) => {
        val nextLabel1 = (progNextLabels(alpha.prog1):::nextCompLabels).head
        val nextLabel2 = (progNextLabels(alpha.prog2):::nextCompLabels).head
        RefinementStepDataLabel(label,substAction(customAction),nextLabel1,false)::RefinementStepDataLabel(label,substAction(customAction),nextLabel2,false)::(mkStepDataNormalProg(alpha.prog1,"",nextCompLabels,procdecl,None)):::mkStepDataNormalProg(alpha.prog2,"",nextCompLabels,procdecl,None)
      }
      case Choose(_, _, _, _) => bothLabels(label,progNextLabels(alpha.prog).head,progNextLabels(alpha.prog2).head):::mkStepDataNormalProg(alpha.prog,"",nextCompLabels,procdecl,None):::mkStepDataNormalProg(alpha.prog2,"",nextCompLabels,procdecl,None)
      case Itlchoose(_, _, _, _) => {
        val nextLabel1 = (progNextLabels(alpha.prog):::nextCompLabels).head
        val nextLabel2 = (progNextLabels(alpha.prog2):::nextCompLabels).head
        RefinementStepDataLabel(label,substAction(customAction),nextLabel1,false)::RefinementStepDataLabel(label,substAction(customAction),nextLabel2,false)::(mkStepDataNormalProg(alpha.prog,"",nextCompLabels,procdecl,None)):::mkStepDataNormalProg(alpha.prog2,"",nextCompLabels,procdecl,None)
      }
      // The body's continuation is the loop's own label, which replaces the head of
      // nextCompLabels, so the last step of the body returns to the loop test. The exit edge goes
      // to nextCompLabels.head.
      case While(_, _) => bothLabels(label,progNextLabels(alpha.prog).head,nextCompLabels.head):::mkStepDataNormalProg(alpha.prog,"",label::nextCompLabels.tail,procdecl,None)
      case Itlwhile(_, _) => {
        val nextLabel = (progNextLabels(alpha.prog):::nextCompLabels).head
        RefinementStepDataLabel(label,substAction(customAction),nextLabel,false)::RefinementStepDataLabel(label,substAction(customAction),nextCompLabels.head,false)::(mkStepDataNormalProg(alpha.prog,"",label::nextCompLabels.tail,procdecl,None))
      }

      // A labeled return produces the final step to the return label, which must be present.
      // Without an annotated action, it uses ret followed by the procedure name, applied to tid
      // and the out parameters.
      case Annotated(Some(lab),optaction,_,Some(ret : ReturnProg)) => {
        val optretlabel = ret.returnlabel
        val procName = procdecl.procsym.name
        val returnAction = {
          if(optaction.isEmpty){
            val retActionType = Type.mkfuntype(tid.typ::procdecl.proc.proctype.moutparams,importspec.actionType)
            val retOp = makeop(Symbol("ret"+procName),retActionType)
            mkopap(retOp,tid::procdecl.fpl.foutparams)
          } else optaction.get
        }
        List(RefinementStepDataLabel(lab,returnAction,optretlabel.get,false))} //Ready to be returned
      // The annotation's label and action apply to the first step of the wrapped program.
      case Annotated(Some(lab),optaction,_,Some(prog2)) => mkStepDataNormalProg(prog2,lab,nextCompLabels,procdecl,optaction)
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotation without program in mkStepDataNormalProg")
      case _:ReturnProg => Nil //Assume we have already processed this case
      case AnyPar(_, _) | Await(_) | Bcall(_,_,_) | Call(_,_) | Exprprog(_) | Forall(_, _, _, _) | IntPar(_, _, _, _, _, _)
      | Pblocked => throw Typeerror("Illegal program in mkStepDataNormalProg") //Assume we can't get these
      case Precall(_, _) | Throw0(_, _) | TryCatch(_, _) | Pstar(_) | ReturnAsg(_, _)
      | When(_) => throw Typeerror("Illegal program in mkStepDataNormalProg")
      case Labeled3(_, _, _, _, _) => throw Typeerror("Illegal program in mkStepDataNormalProg")
      case MatchProg(_, _) => throw Typeerror("Illegal program in mkStepDataNormalProg")
    }
  }

  /** Auxiliary function to substitute variables that only appear in the abstract/concrete automaton with the suitable select term.
    * Variables that occur in the concrete state, will be substituted s(x), where s is an expression for a concrete state.
    * Excludes all variables in nosubst, used to exclude newly bound (forall or exists) variables from such a transformation.
    * @param term Term that should be transformed
    * @param nosubst list of variables excluded from the transformation
    * @param gsExpr replaces gs
    * @param lsExpr replaces ls
    * @param agsExpr replaces ags
    * @param alsExpr replaces als
    * @return suitable select-transformation of term
    */
  private def substSel(term:Expr,nosubst:List[Xov],gsExpr:Expr,lsExpr:Expr,agsExpr:Expr,alsExpr:Expr) = {
    val xovli = term.free.filterNot(nosubst.contains)
    val termli = xovli.map(x => {
      if(gs_vars.contains(x)) {
        mkopap(makeop(mkSelSym(x.xovsym),Type.mkfuntype(List(importspec.gstateType),x.typ)),List(gsExpr))
      } else if(ls_vars.contains(x)) {
        mkopap(makeop(mkSelSym(x.xovsym),Type.mkfuntype(List(importspec.lstateType),x.typ)),List(lsExpr))
      } else if(ags_vars.contains(x)) {
        mkopap(makeop(mkSelSym(x.xovsym),Type.mkfuntype(List(exportspec.gstateType),x.typ)),List(agsExpr))
      } else if (als_vars.contains(x)) {
        mkopap(makeop(mkSelSym(x.xovsym),Type.mkfuntype(List(exportspec.lstateType),x.typ)),List(alsExpr))
      }
      else x
    })
    term.subst(xovli,termli,true,false)
  }
  private def mkExVars(varlist : List[Xov]) = varlist.map(xov => mkxov(Symbol(xov.xovsym.name+"0")))
  /**
   * A component with no annotated action stutters.
   */
  private def substAction(optaction : Option[Expr]) = if(optaction.nonEmpty) optaction.get else tau
  /**
   * Returns the expression that describes the given Atomic operation.
   * @param decl Atomic LabOpdecl
   * @param nosubst if true, no substitution is applied to the optaction 'ret' formula
   * @return Expression for the given decl
   */
  private def atomicStepAction(decl : LabOpdecl,nosubst : Boolean) : Expr = {
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams,importspec.fullState)
    val outExVars = mkExVars(decl.declprocdecl.fpl.foutparams)
    if(decl.optaction.nonEmpty) { //Rename the formal results in optaction to the variables that are output. If nosubst, don't introduce exVars.
      if(nosubst) decl.optaction.get.subst(decl.declprocdecl.fpl.foutparams,outExVars,true,false)
      else decl.optaction.get.subst(importspec.fullState:::decl.declprocdecl.fpl.foutparams,importspec.fullState.map(x => substSel(x,Nil,gs,ls,ags,als)):::outExVars,true,false)
    }
    else {
      val atomicActionType = Type.mkfuntype(tid.typ::inVars.map(_.typ):::outExVars.map(_.typ),importspec.actionType)
      val atomicOp = makeop(mkatomicActionOpSym(decl.declprocdecl.procsym),atomicActionType)
      mkopap(atomicOp,(if(nosubst) tid else substSel(tid,Nil,gs,ls,ags,als))::inVars:::outExVars) //Prepend tid
    }
  }
  /**
   * Returns the expression that describes the given LabOperation.
   * @param decl LabOpdecl
   * @return Expression for the given decl
   */
  private def globalStepAction(decl : LabOpdecl) : Expr = {
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams,importspec.fullState)
    val outExVars = mkExVars(decl.declprocdecl.fpl.foutparams)
    if(decl.optaction.nonEmpty)
      decl.optaction.get
    else
      // A global operation without inputs or outputs becomes a constant action, and it never takes
      // tid.
      if(inVars.isEmpty && outExVars.isEmpty) makeop(mkglobalActionOpSym(decl.declprocdecl.procsym),importspec.actionType).toInstOp
      else {
        val globalActionType = Type.mkfuntype(inVars.map(_.typ):::outExVars.map(_.typ),importspec.actionType)
        val globalOp = makeop(mkglobalActionOpSym(decl.declprocdecl.procsym),globalActionType)
        mkopap(globalOp,inVars:::outExVars)
      }
  }
  //Name of the action, looking through if-then-else actions to their then-branch
  @scala.annotation.tailrec
  private def actionName(action : Expr) : String = action match {
    case Ap(fct,termlist) if fct.iteopp => actionName(termlist.tail.head)
    case Ap(fct,_) => Prettyprint.xpp(fct)
    case _ => Prettyprint.xpp(action)
  }
  /**
   * Collects the raw operators of an action and of both if-then-else branches. Any other form
   * throws a Typeerror.
   */
  private def getActionOps(action : Expr) : List[NumOp] = action match {
    case Ite(ifte,case1,case2) => getActionOps(case1):::getActionOps(case2)
    case optop : InstOp => List(optop.rawop)
    case Ap(optop : InstOp,_) => List(optop.rawop)
    case _ => throw Typeerror("Illegal action when computing actionOps in TheoremGeneratorRefinement")
  }

}
