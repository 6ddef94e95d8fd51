package kiv.automaton

import kiv.automaton.AutomatonSpecUtils._
import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.FunctionModification
import kiv.prog._
import kiv.proof.TreeConstrs
import kiv.util.Primitive._
import kiv.signature.GlobalSig.{true_op, false_op}
import kiv.spec.Theorem
import kiv.util.ScalaExtensions._
import kiv.util.{StringFct, Typeerror}

import scala.collection.mutable.HashMap

/**
 * The purpose of this class is to generate the axioms and theorems for the environment of an automaton,
 * namely the axioms
 *  - invariant
 *  - rely
 *  - init
 *  - step axiom
 *  - local step axiom
 *  - global step axiom
 *  as well as the theorems
 *  - pre-conditions
 *  - lstepf equalities
 */
class TheoremGeneratorEnv {
  /**
   * The purpose of this function is to create the invariant axiom.
   * Example:
   *
   * INVARIANTAXIOM
   *   INV(gs,ls10,pc1,ls2,...,lsn,pc2,...,pcn) <-> Inv_g(gs) & (FORALL t : lsid(ls_t) = t -> Inv_l(gs,ls_t,pc_t))
   * @return The invariant axiom as a theorem
   */
	def mkInvAxiom : Theorem = {
    //Note that the invariant Inv is on the whole linear representation of the state (plus program counters) where
    //the invariants for the individual components only have to hold based on the lsid.

    //INV(gs,lsf,pcf)
	  val invAp = mkopap(invOp, List(gs, lsf, pcf))
    //Inv_g(gs)
	  val ginvAp = mkopap(ginvOp, List(gs))
    //lsid(lsf t)=t
	  val lsidEqn = mkeq(mkopap(tidSel, List(mkap(lsf, List(threadid)))), threadid)
    //lsf t
	  val ls0Ap = mkap(lsf, List(threadid))
    //Inv(gs,lsf,pcf) <-> Inv_g(gs) & (FORALL t. lsid(lsf t))=t ->
    //                      Inv_1(gs,lsf t, pcf t))
	  val invEquiv = mkequiv(invAp, mkcon(ginvAp, mkall(List(threadid),
	  mkcon(lsidEqn, mkopap(linvOp, List(gs, ls0Ap, mkap(pcf, List(threadid))))))))
	  // All axioms here are sequents with an empty antecedent and a single succedent formula,
	  // named after the defined operation symbol.
	  new Theorem(invOp.opsym.name, TreeConstrs.mkseq(Nil, List(invEquiv)), Nil, "")
	}
  
  /**
   * Create global invariant axiom
   * @param globalinvariants List of global invariant expressions
   * @return The ginv axiom
   */
  def mkGInvAxiom(globalinvariants : List[Expr]) : Theorem = {
    //Inv_g(gs) <-> Ass1(gs) & ... & Assn(gs)
    val ginvEquiv = mkequiv(mkopap(ginvOp, List(gs)), mk_t_f_conjunction(
      globalinvariants.map(inv => substSel(inv, List(), ls, gs))))
    new Theorem(ginvOp.opsym.name, TreeConstrs.mkseq(Nil, List(ginvEquiv)), Nil, "")
  }

  /**
   * Create local invariant axiom
   * @param localinvariants list of local invariants (labels, expressions)
   * @param assertionByLabel assertions by label
   * @param internalLabels list of internal labels
   * @return The linv axiom
   */
  def mkLInvAxiom(localinvariants : List[(List[String],Expr)],
                  assertionByLabel : Map[String,Expr],
                  internalLabels : List[String]) : Theorem = {
    //Inv_l(gs,ls,pc) <-> /\(pc=lab and ls=ass)_(lab,ass) in localinv etc.

    //(pc=lab1 | ... | pc=labn) -> ls=lse
    val localinvimps = localinvariants.map({case (labels, ass) =>
      val lbleqs = labels.map(label => mkeq(pcVar, mkpc(label)))
      mkimp(mk_disjunction(lbleqs), substSel(ass, List(), ls, gs))})

    // External labels (not in internalLabels) are copied onto every internal label whose last
    // "_"-separated segment equals them. For example, external "3" with internal "add_3" and
    // "rem_3" yields entries for both. An external label with no such internal label contributes
    // nothing. Internal labels are kept unchanged.
    val assertionByLabelAdjusted = assertionByLabel.flatMap({ case (s, expr) =>
      if (!internalLabels.contains(s)){
        //only for external labels
        //for all internal labels ending with label
        for (x <- internalLabels.filter(_.split("_").last==s)) yield (x, expr)}
      else List((s, expr))
      }).toList.filterNot({case (s, e) => e.eql_mod_ac(true_op)}).sortWith((a, b) => StringFct.labelless(a._1, b._1))
    //pc=lab -> ass
    val assertionimps = assertionByLabelAdjusted.map({ case (s, ass) =>
      mkimp(mkeq(pcVar, mkpc(s)), substSel(ass, List(), ls, gs))})

    val linvEquiv = mkequiv(mkopap(linvOp, List(gs, ls, pcVar)),
      mk_t_f_conjunction(assertionimps ::: localinvimps))
    new Theorem(linvOp.opsym.name, TreeConstrs.mkseq(Nil, List(linvEquiv)), Nil, "")
  }

  /**
   * The purpose of this function is to create the rely axiom.
   * Example:
   *
   * RELYAXIOM
   *   QR(gs,t,gs0) <-> if R_en(gs,t) then R(gs,t,gs0) else Gs0=gs endif
   * @return The rely axiom as a theorem
   */
	def mkRelyAxiom : List[Theorem] = optrely match {
    case Some((ren, rop)) =>
    // QR(gs,t,gs0) <-> if R_en(gs,t) then R(gs,t,gs0) else Gs0=gs endif
    val relyEquiv = mkequiv(mkopap(rop, List(gs, threadid, gs0)), substRely(gs, threadid, gs0))
    List(new Theorem(rop.opsym.name, TreeConstrs.mkseq(Nil, List(relyEquiv)), Nil, ""))

    // Without a rely, no rely axiom is generated.
    case _ => Nil
  }

  /**
   * The purpose of this function is to generate axioms from operations calls and take into account what kind
   * of xl-operation is given.
   *
   * @param normalDecls List of normal operation declarations with a label.
   * @param auxDecls List of auxiliary operation declarations.
   * @param atomicDecls List of atomic operation declarations with a label.
   * @param globalDecls List of global operation declarations with a label.
   * @param externalLabels List of external labels
   * @return A 3-tuple consisting of:
   *         - A list of theorems, which correspond to axioms that have to be generated. These are only simple axioms
   *         consisting of a single sequent in the succedent of the axiom.
   *         - A list of step data used to generate the sequents of the step axioms (and local / global step axioms).
   *         - Map from labels/nextlabels to post conditions.
   */
  def generateDeclAxioms(normalDecls: List[LabOpdecl], auxDecls : List[LabOpdecl], atomicDecls: List[LabOpdecl],
                         globalDecls: List[LabOpdecl], externalLabels : List[String]) :
          (List[Theorem], List[StepData], Map[(String,String), Expr]) = {
    val axiomDataNormal = generateAxiomDataNormal(normalDecls, auxDecls)
    val (axiomDataAtomic, stepDataAtomic) = generateAxiomDataAtomic(atomicDecls)
    val (axiomDataGlobal, stepDataGlobal) = generateAxiomDataGlobal(globalDecls)
    val axiomData = axiomDataNormal ::: axiomDataAtomic ::: axiomDataGlobal

    val preAxioms = generatePreAxioms(axiomData, externalLabels)
    val lstepfAxioms = generateLstepfAxioms(axiomData)
    val (gstepfAxioms, gsunchangedList) = generateGstepfAxioms(axiomData)
    val (pcstepfAxioms, nextLabellist) = generatePCstepfAxioms(axiomData)

    //Post conditions by label
    val postlist = axiomData.filterType[AxiomDataProgStepReturn] map (r => ((r.label, r.nextLabel), r.post))
    val postMap = postlist.toMap

    //Label/ next pairs by label
    val nextLblMap = new HashMap[String, List[String]]
    // Several entries can share a label, for example the branches of an if. Their next labels are
    // accumulated under that label.
    for ((lbl, nextLbls) <- nextLabellist){
      val processedNextLbls = nextLblMap.getOrElse(lbl, Nil)
      nextLblMap += (lbl -> detunion(processedNextLbls, nextLbls))
    }

    //Generate additional sequents
    val stepDataNormal = fsts(nextLabellist).distinct flatMap (lbl => {
      // The global state counts as unchanged only if every entry for the label says so. A label
      // with no gstepf entry counts as unchanged, because forall over an empty list is true.
      val gsunchanged = snds(gsunchangedList.filter(r => r._1 == lbl)).forall(identity)
      // The lookup cannot fail, because nextLblMap was filled from the same nextLabellist whose
      // labels are iterated here.
      nextLblMap(lbl).map(StepDataNormal(lbl, _, gsunchanged))})

    val axioms = preAxioms ::: lstepfAxioms ::: gstepfAxioms ::: pcstepfAxioms
    val stepDataList = stepDataNormal ::: stepDataAtomic ::: stepDataGlobal
    (generateInitAxiom :: generateStepAxiom(axiomDataGlobal) :: generateLStepAxiom(axiomDataAtomic) :: axioms, stepDataList, postMap)
  }

  /**
   * The purpose of this function is to generate the init axiom.
   * Example:
   *
   * INITAXIOM
   *   INIT(state(gs,y,u))
   * -> (FORALL t . y~[t] -> gs~ = gs) & y~[3] = u~
   * @return The init axiom of as a theorem
   */
  def generateInitAxiom: Theorem = {
    val initExpr = mkopap(initOp, List(mkopap(stateOp, List(gs, lsf, pcf))))
	  //INIT(state(gs,lsf,pcf)) = initpred & (FORALL t . lsid(lsf[t])=t)
	  val initfma0 = substSel(initpred, List(pcf), ls, gs)
	  // Every thread's local state must carry its own thread id via lsid. The invariant axiom
	  // relies on the same equation as its guard.
	  val initfma1 = mkall(List(threadid), mkeq(mkopap(tidSel, List(mkap(lsf, List(threadid)))), threadid))
	  val initfma = mk_t_f_con(initfma0, initfma1)
	  new Theorem(initOp.opsym.name, TreeConstrs.mkseq(Nil, List(mkeq(initExpr, initfma))), Nil, "")
  }

  /**
   * The purpose of this function is to translate declarations to axioms in a normal way.
   * Additional instances are generated which are used to instantiate theorems that are generated sequentially.
   *
   * Example (if add is a normal operation):
   *
   * ADDPROGSTEP
   *   Gs~ = gs~ & ls~[t] = pl~ & pc~[t] = "1" & pl~ != null
   * -> stepl(t,gs,ls[t],pc[t],add(t),gs,ls[t],pc[t])[ls[t] <- add_l(t,gs,ls[t])]
   *    & [ls[t] <- add_l(t,gs,ls[t])](pc[t] = "2")
   *
   * However, generateAxiomDataNormal only generates the axiom data. This data is then used to generate
   * the actual theorem and additional instances.
   *
   * @param normalDecls Operation declarations of normal operations.
   * @param auxDecls Operation declarations of (pure sequential) auxiliary operations.
   * @return Data that is required to generate the axioms.
   */
  def generateAxiomDataNormal(normalDecls : List[LabOpdecl], auxDecls : List[LabOpdecl]) : List[AxiomData] = {
    normalDecls flatMap (decl => {
      val procdecl = decl.declprocdecl //get procdecl
      val (alpha) = inlineAuxiliaryCalls(procdecl.prog, "", procdecl, auxDecls, None, None)
      // Input variables are the value parameters that are not state variables. They are then
      // renamed away from the local state variables so the existential quantifier below cannot
      // capture them.
      val inputVars = detdifference_eq(procdecl.fpl.fvalueparams, allstatevars) //get input variables
      val inputVars0 = mkNewExVars(inputVars, lstatevars) //rename input variables

      // Without a contract, both pre- and postcondition default to true.
      val (prec,post) = if (decl.contract.nonEmpty) //get contract
        (decl.contract.get.pre, decl.contract.get.post) else (true_op, true_op)
      
      val invActionAp =
      // Without a declared action, "inv" + procedure name is synthesized with type (thread id,
      // input types) -> actionType and applied to the renamed inputs.
      if (decl.optaction.isEmpty) { //get abstract action / declare if necessary
        val tidType = threadid.typ
        val invActionType = Type.mkfuntype(tidType :: (inputVars map (v => v.typ)), actionType)
        val invOp = OpXovConstrs.makeop(Symbol("inv" + procdecl.procsym.name), invActionType)
        mkopap(invOp, threadid :: inputVars0)
      } else
        decl.optaction.get.subst(inputVars, inputVars0, true, false)

      val prec0 = prec.replace(inputVars, inputVars0, true)

      //Pre (without program counter adjustment) for invoking the operation
      //ex(inputVars0) XactionX=invActionAp & complete pre
      val preDisElem0 =
        substSel(mk_t_f_con(mkeq(a, invActionAp), prec0), inputVars0, ls, gs)

      // The quantifier is omitted when there are no inputs, to avoid an empty existential.
      val preDisElem = if (inputVars0.nonEmpty) mkex(inputVars0, preDisElem0) else preDisElem0
      // Requires the declaration to carry a label and alpha to expose at least one next label. The
      // invoke step leads to the first label of the body.
      val invoke = AxiomDataProgStepInvoke(decl.optlabel.get, progNextLabels(alpha).head, invActionAp, inputVars, inputVars0, preDisElem, procdecl.proc)

      invoke :: generateAxiomDataNormal_h(alpha, "", "", Nil, procdecl, post, None)
    })
  }

  /**
   * Helper function to translate the program for an operation.
   *
   * These functions, e.g., generate the axiom for
   *
   * y := alloc() ~> add(pl)
   *
   * These axioms are used to generate instances of the step, lstepf, and pre theorems.
   *
   * @param alpha next program step which is translated to an axiom
   * @param label label of the current program step (empty if none)
   * @param nextCompLabel next label to be executed
   * @param retLabels labels where control flow returns if a return statement is found
   * @param procdecl procedure declaration
   * @param post postcondition of current operation
   * @param customAction action to be used instead of the standard XactionX.
   *                     This is used if inlining of auxiliary calls takes place.
   * @return List (can be empty) of data that is used to generate the sequents at the step axiom.
   */
  def generateAxiomDataNormal_h(alpha : PExpr, label : String, nextCompLabel : String,
                                retLabels : List[String], procdecl : Procdecl, post: Expr,
                                customAction : Option[Expr]) : List[AxiomData] = {
    // The next label is the explicit successor if there is one, otherwise the innermost pending
    // return label, otherwise "". For example, nextCompLabel "" with retLabels ["5","9"] gives
    // nextLabel "5" and updatedRetLabels ["9"].
    val nextLabel = if(nextCompLabel.nonEmpty) nextCompLabel else
      if(retLabels.nonEmpty) retLabels.head else ""
    // The return label consumed above is popped only when it was actually used, so the stack stays
    // aligned with the nesting depth.
    val updatedRetLabels = if(nextCompLabel.nonEmpty) retLabels else
      if(retLabels.nonEmpty) retLabels.tail else Nil

    //If we inline an auxiliary call we have in general no leaf of the program tree and hence we need to print
    //the abstract action instead of XactionX.
    val absAct = customAction.nonEmpty

    alpha match {
      case Comp(Annotated(Some(label), _, Some(Await(bxp))), prog2) =>
        //Step over the await statement
        val nextLabel = ((progNextLabels(prog2) ::: retLabels) :+ "").head
        List(AxiomDataProgStep(label, nextLabel, substAction(customAction), Comp(Await(bxp), prog2), false))
        
      case Comp(prog1, prog2) =>
        // The successor of prog1 is the first label of prog2, so prog2 must expose at least one
        // label here. The current nextLabel is pushed so that nested control flow inside prog1 can
        // return past prog2 to it.
        generateAxiomDataNormal_h(prog1, "", progNextLabels(prog2).head, nextLabel :: updatedRetLabels, procdecl, post, None) :::
        generateAxiomDataNormal_h(prog2, "", nextLabel, updatedRetLabels, procdecl, post, None)
      case _: Parasg1 | Skip | Abort | _: Atomic | _: Call | _: Loop =>
        // Unlabelled leaves produce no step data of their own; their effect is covered by the
        // labelled step that contains them.
        if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), alpha, absAct)) else Nil

      case lt: AnyLet =>
        (if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), lt, absAct)) else Nil) :::
          generateAxiomDataNormal_h(alpha.prog, "", "", nextLabel :: updatedRetLabels, procdecl, post, None)
      case _: AnyIf | _: AnyPor =>
        val list1 = if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel,  substAction(customAction), alpha, absAct)) else Nil
        list1 :::
          generateAxiomDataNormal_h(alpha.prog1, "", "", nextLabel :: updatedRetLabels, procdecl, post, None) :::
          (if (alpha.ifp && !alpha.optprog2.nonEmpty) Nil else generateAxiomDataNormal_h(alpha.prog2, "", "", nextLabel :: updatedRetLabels, procdecl, post, None))
      case ch: AnyChoose =>
        val list1 = if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), ch, false)) else Nil
        list1 :::
          generateAxiomDataNormal_h(alpha.prog, "", "", nextLabel :: updatedRetLabels, procdecl, post, None) :::
          generateAxiomDataNormal_h(alpha.prog2, "", "", nextLabel :: updatedRetLabels, procdecl, post, None)
      case wh: AnyWhile =>
        (if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), wh, absAct)) else Nil) :::
        generateAxiomDataNormal_h(alpha.prog, "", "", label :: updatedRetLabels, procdecl, post, None)

      case Annotated(Some(lbl), sact, Some(ret: ReturnProg)) =>
        val optretlabel = ret.returnlabel
        // Without an explicit action, a return action "ret" + procedure name is synthesized over
        // the thread id and the out parameters. Its type is the thread id type followed by the out
        // parameter types, mapped to actionType.
        val returnAction = if(sact.isEmpty) {
          val tidType = threadid.typ
          val retActionType = Type.mkfuntype(tidType :: procdecl.proc.proctype.moutparams, actionType)
          val retOp = OpXovConstrs.makeop(Symbol("ret" + procdecl.procsym.name), retActionType)
          mkopap(retOp, threadid :: procdecl.fpl.foutparams)
        }else sact.get
        // Requires the return statement to carry a return label; the return step targets that
        // label and keeps the operation's postcondition.
        val adpsr = AxiomDataProgStepReturn(lbl, optretlabel.get, returnAction, post)
        List(adpsr)
      // The annotation's label and optional action apply to the wrapped program. Passing retLabels
      // unchanged is consistent, because nextLabel is empty only when retLabels is already empty.
      case Annotated(Some(lbl), optaction, Some(prog)) => generateAxiomDataNormal_h(prog, lbl, nextLabel, retLabels, procdecl, post, optaction)
      case _: Annotated => throw Typeerror("Illegal annotation without program in generateAxiomDataNormal_h")
    }
  }

  /**
   * The purpose of this function is to translate declarations to axioms in case of atomic programs.
   * Additional instances are generated which are used to instantiate theorems that are generated sequentially.
   *
   * Example:
   *
   * POPATOMICSTEP
   *     Gs~ = gs~ & ls~[t] = lp~ & pc~[t] = "1" & lp~ != null & Inv_L(gs~,ls~[t],pc~[t])
   * &   Inv_L(gs~,ls~[t := ls_l(t,gs~,ls~[t])][pc~[t] := "2"],pc~[t := "2"][t])
   * & [FORALL y,y90`,gl,gl0,u,u0 . y~=null
   *                              &   gl=gs~(list:=gl0(y~:=first_g(gs~) . lp~=last_g(gs~)))
   *                               gl0=gs~(lc~:=u(lp~:=private_g(gs~)))
   *                              -> y=y90`][gs1gs:=xl-pop_g(gs~) <- gs1gs,ls1ls:=xl-pop_l(gs~,ls~[t],pc~[t]) <- ls1ls,pc1=="2",ds,u0gs:=gs1gs <- u0gs]
   * -> stepl(t,gs~,ls~[t],pc~[t],pop(ds),gs~,ls~[t := ls_l(t,gs~,ls~[t])][pc~[t] := "2"],pc~[t := "2"][t])
   *
   * However, generateAxiomDataAtomic only generates the axiom data. This data is then used to generate
   * the actual theorem and additional instances.
   *
   * @param atomicDecls Operation declarations with atomic implementation.
   * @return Tuple of data that is required to generate the axioms and instances.
   */
	def generateAxiomDataAtomic(atomicDecls : List[LabOpdecl]) : (List[AxiomData], List[StepData]) = {
    val (axiomData, stepData) = (atomicDecls map (decl => {
      val procdecl = decl.declprocdecl //get procdecl
      val label = decl.optlabel.get //get label
      val nextLabel = atomicStepReturnLabel(decl) //get next label
      val prec = if (decl.contract.nonEmpty) //get precondition
        decl.contract.get.pre else true_op
      val inputVars = detdifference_eq(procdecl.fpl.fvalueparams, allstatevars) //get input variables
      val outputVars = procdecl.fpl.foutparams //get output variables
      val exVars = inputVars ::: mkExVars(outputVars) //build existentially quantified variables
      val tid_action = atomicStepAction(decl)
      val lstid_action = substTid(tid_action)
      // Non-deterministic atomic operations cannot be expressed by the step functions. They get an
      // explicit diamond disjunct in the local step axiom instead.
      if(!decl.declproc.determp) {
      //non-deterministic
        val callProg = generateAtomicStepCall(decl, false)
        val axiomData = AxiomDataAtomicStepIndeterm(label, nextLabel, tid_action, callProg,
          substSel(prec, exVars, ls, gs), outputVars)
        val stepData = StepDataAtomic(label, nextLabel, (gsExpr, lsExpr) => substSel(prec, exVars, lsExpr, gsExpr), callProg, procdecl.proc)
        (axiomData, List(stepData))
      } else
      //deterministic
      {
        val optimizedProg = optimizedAtomicStepProg(procdecl.prog)
        if (optimizedProg.isEmpty) {
          //generic deterministic case
          //non-simplifyable to gstepf-gstepr form
          //exists(inputVars,rets) abstractAction=XactionX & incomplete precondition &
          //  diamond(atomicOp, (outputVars1,...,outputVarsn) = (ret1,...,retn))
          val preElem0 = mk_t_f_con(mkeq(a, lstid_action), substSel(prec, exVars, ls, gs))
          // The diamond binds the output variables to fresh existential copies. It is built only
          // when there are outputs; otherwise the precondition alone is used.
          val preElemOut = if (outputVars.nonEmpty) { //build diamond formula if necessary
            val call = generateAtomicStepCall(decl, false)
            val outZip = outputVars.zip(mkExVars(outputVars))
            val diaElem = mkdia(call, mk_t_f_conjunction(outZip.map(e => mkeq(e._1, e._2))))
            mk_t_f_con(preElem0, diaElem)
          } else preElem0
          val preElem = if (exVars.nonEmpty) mkex(exVars, preElemOut) else preElemOut
          val axiomData = AxiomDataAtomicStepDeterm(label, nextLabel, tid_action, generateAtomicStepCall(decl, true),
            preElem, outputVars, procdecl.proc)
          val stepData = StepDataAtomic(label, nextLabel, (gsExpr, lsExpr) => substSel(prec, exVars, lsExpr, gsExpr), generateAtomicStepCall(decl, false), procdecl.proc)
          (axiomData, List(stepData))
        } else { //simplifyable case
          //AxiomDataAtomicStepSimple is used if there exists an optimized program
          val atomicVarsExVars = (inputVars:::outputVars).zip(exVars)
          //approx. = \exists \bar{k}, \bar{rets} pre-pi_a(gs,ls,pc,XactionX) & SpecPre(gs,\bar{k},ls,\bar{ret})
          val preElem0 = mk_t_f_con(progStepPreExpr(optimizedProg.get, label, nextLabel,
            lstid_action, atomicVarsExVars), substSel(prec, exVars, ls, gs))
          // The existential quantifier is added only when there are input or output variables.
          val preElem = if(exVars.nonEmpty) mkex(exVars, preElem0) else preElem0 //build precondition
          val axiomData = AxiomDataAtomicStepSimple(label, nextLabel, tid_action, inputVars:::outputVars,
            optimizedProg.get, preElem, procdecl.proc)
          (axiomData, Nil) //empty step data
        }
      }
    })).unzip //axiom data, step data
    (axiomData, stepData.flatten)
  }

  /**
   * The purpose of this function is to translate declarations to axioms in case of global atomic programs.
   * In contrast to the atomic case it is allowed to call labelled procedures and to create local variables
   * since these calls are encapsulated within the declared global procedure.
   *
   * Example:
   *
   * MOVEGLOBALSTEP
   *   ex(ex(ex(l1~2,l2~,u~,t),y,gl,gl0),u0).
   *     y~=null & l1=gs~(list:=gl0(y~:=first_g(gs~))) &
   *     l2=private_g(gs~)(pool:=u(y~:=first_g(gs~))) &
   *     gl0=gs~(lc~:=insert_list(ar_int_,lc,hi(private_g(gs~)),lo(private_g(gs~)),
   *                         private_g(gs~))(pool:=u(list~:=gl0,y~:=first_g(gs~),gl,gl0)))
   *   &
   *   gs1=gs~(u0gs:=l1,list:=l1,pool:=l2,lc:=gs1gs) |
   * gs1=gs~(u0gs:=l1,list:=l1,pool:=l2,lc:=gs1gs)
   * &
   * (pc~[t],pc1)=(start,exit) | (pc~[t],pc1)=(start,error) | (pc~[t],pc1)=(exit,start)
   * -> (stepg(t,gs~,ls~[t],pc~[t],gsops(MoveGlobal,ds),gs1,lsf(t),pcf(t)) -> stepl(t,gs~,ls~[t],pc~[t],pop(t),gs1,ls~,pcf(t)))
   *
   * @param globalDecls Declarations which use a global atomic implementation.
   * @return Tuple of data that is required to generate the axioms.
   */
  def generateAxiomDataGlobal(globalDecls : List[LabOpdecl]) : (List[AxiomData], List[StepData]) =
    (globalDecls map (decl => {
      val procdecl = decl.declprocdecl //get procdecl
      val opname = procdecl.procsym.name
      // In/out variables are all parameters except pcf, lsf and the global state variables; these
      // become existentially quantified in the step axiom.
      val inoutVars = detdifference_eq(procdecl.fpl.allparams, pcf :: lsf :: gstatevars)
      val prec = if(decl.contract.nonEmpty)
        decl.contract.get.pre
      else
        true_op
      val gsPrecAp = (gsExpr: Expr) => substSel(prec, inoutVars, ls, gsExpr)

      //Whether the program modifies pcf
      val pcfModified = procdecl.prog.vars.contains(pcf)

      val optimizedProg = optimizedGlobalStepProg(procdecl.prog)
      if (optimizedProg.nonEmpty && !pcfModified){
        //Simple case
        val gsUpdate = progStepGstepfMap(optimizedProg.get, "", "", a, false, inoutVars).getOrElse(a,gs)
        (AxiomDataGlobalStepSimple(globalStepAction(decl), gsUpdate, substSel(prec, inoutVars, ls, gs), inoutVars),
          StepDataGlobalSimple(gsPrecAp, gsUpdate, procdecl.proc, optimizedProg.get, inoutVars))
      }
      else {
        //General case
        val callProg = generateGlobalStepCall(decl)
        (AxiomDataGlobalStep(globalStepAction(decl), callProg, substSel(prec, inoutVars, ls, gs), inoutVars),
          StepDataGlobal(gsPrecAp, callProg, procdecl.proc, pcfModified))
      }
    })).unzip

  /**
   * The purpose of this function is to generate the sequents of the step axiom from AxiomData.
   *
   * Example:
   *
   * STEPAXIOM
   *   stepg(t,gs,lsf,pcf,a,gs0,lsf0,pcf0) <->
   *   ex(ls,pc) stepl(t,gs,lsf(t),pcf(t),a,gs0,ls,pc) & lsf0=lsupd(lsf,t,ls).pcf0=lsupd(pcf,t,pc) |
   *   ex(inputVars1) A=gsops(XX1XX,inputVars1) & Pre1(gs,inputVars1) & gs0=gs & lsf0=lsf & pcf0=pcf |
   *   ex(inputVars2) A=gsops(XX2XX,inputVars2) & Pre2(gs,inputVars2) & diamond(atOp2,(gs0,lsf0,pcf0)=(gs,lsf,pcf)) |
   *   ex(inputVars3) A=gsops(XX3XX,inputVars3) & Pre3(gs,inputVars3) & diamond(atOp3,(gs0,lsf0,pcf0)=(gs,lsf,pcf))
   *
   * @param axiomDataList List of AxiomData from which sequents are generated.
   * @return The step axiom.
   */
  def generateStepAxiom(axiomDataList : List[AxiomData]) : Theorem = {
    //1st part of step axiom
    // stepg(t,gs,lsf,pcf,a,gs0,lsf0,pcf0)
    val stepExpr = mkopap(stepOp, List(mkopap(stateOp, List(gs, lsf, pcf)), //lhs of step predicate
      a, mkopap(stateOp, List(gs0,lsf0,pcf0))))
    //ex(t,ls,pc) stepl(gs,lsf(t),pcf(t),a,gs0,ls,pc) & lsf0 = lsupd(lsf,t,ls) & pcf0 = lsupd(pcf,t,pc)
    val lstepExpr = {
      // The thread id is quantified together with the new local state and program counter. Only
      // that thread's entries of lsf and pcf are replaced; all others stay equal.
      mkex(List(threadid, ls, pcVar), mk_conjunction(List(
        mkopap(lstepOp, List(gs, mkap(lsf, List(threadid)), mkap(pcf, List(threadid)), a, gs0, ls, pcVar)),
        mkeq(lsf0, FunctionModification(lsf, List(threadid), ls)),
        mkeq(pcf0, FunctionModification(pcf, List(threadid), pcVar)))))
    }

    //2nd part of step axiom
    //Simple case:  ex(inputVars) A=gsops(FUNID, inputVars) & Precondition & gs0=gs_gupd(gs)) & lsf0 = lsf & pcf0 = pcf
    //General with diamond formula: ex(inputVars) A=gsops(FUNID, inputVars) & Precondition & diamond(prog. FUNID(inputVars), gs0 = gs & lsf0=lsf & pcf0=pcf)

    val gStepExprs = axiomDataList flatMap {
      case(AxiomDataGlobalStepSimple(action, gsUpdate, precondition, inoutVars)) =>
        //ex(input) XActionX=action & Precondition & gs0=gsUpdate & lsf0=lsf & pcf0=pcf
        val exp =  mk_t_f_conjunction(List(mkeq(a, action), precondition,
          mkeq(gs0, gsUpdate), mkeq(lsf0, lsf), mkeq(pcf0, pcf)))
        // The quantifier is added only when there are in/out variables, in both the simple and the
        // general case.
        if (inoutVars.nonEmpty) List(mkex(inoutVars, exp)) else List(exp)
      case(AxiomDataGlobalStep(action, call, precondition, inoutVars)) =>
        //ex(input) XActionX=action & Precondition & diamond(progcall, gs0=gs & lsf0=lsf & pcf0=pcf)
        val exp =  mk_t_f_conjunction(List(mkeq(a, action), precondition,
          mkdia(call, mk_t_f_conjunction(List(mkeq(gs0, gs), mkeq(lsf0, lsf), mkeq(pcf0, pcf))))))
        if (inoutVars.nonEmpty) List(mkex(inoutVars, exp)) else List(exp)
      case _ => Nil
    }

    // Without global operations, the step axiom is just the local-step disjunct, with no singleton
    // disjunction.
    val fma = mkeq(stepExpr, if (gStepExprs.nonEmpty) mk_t_f_disjunction(lstepExpr :: gStepExprs) else lstepExpr)
    new Theorem(stepOp.opsym.name, TreeConstrs.mkseq(Nil, List(fma)), Nil, "")
  }

  /**
   * The purpose of this function is to generate the sequents of the local step axiom from AxiomData.
   *
   * Example:
   *
   * LSTEPAXIOM
   *   lstepl(t,gs,ls[t],pc[t],a,gs0,ls0,pc0)
   * <->
   *   Inv_G(gs) & Inv_L(gs,ls[t],pc[t]) &
   *   //NORMAL OPERATIONS and DIAMOND INDETERM ATOMIC OPERATIONS
   *   (EX(pp . a=lsid~(pp))
   *     & lsid~(gs,ls[t],pc[t])=pp & pc~[t]="3"
   *     & Inv_L(gs,ls[t][pc[t] := "4"],pc[t := "4"][t])
   *     & lsid~(gs,ls[t][pc[t] := "4"],pc[t := "4"][t])=pp & pc0~[t]="4" & gs0~=gs )
   *   | ...
   *   //EXISTENTIAL TRANS ATOMIC OPERATIONS (get, getanynonbl)
   *    | (ex(retele,inputvarprimed) a~=xg-get(pp,retele) & prea-geta(gs,ls[t],pc[t],gs0~,pp,retele,inputvarprimed) & ls0~=ls[t] & pc0~=pc[t])
   *   ...
   *   //OTHER ATOMIC OPERATIONS (insert, remove, pop, push, ... , )
   *   | EX(retvars)
   *     ((EX(insprime,pp . a~=xg-insert(pp,insprime) & pp~=lsid~(gs,ls[t],pc[t]) & prea-insert(gs,ls[t],pc[t],gs0~,insprime,retvars)) & [ls~=inv_l(t,gs) & pc~=inv_pc(t)](ls0~=ls & pc0~=pc) & pp~=lsid~(gs,ls0~,pc0~) & ins(gs,ls[t],pc[t],gs0~,ls0~,pc0~,retvars))
   *   ...
   *
   * @param axiomDataList List of AxiomData from which sequents are generated.
   * @return The local step axiom.
   */
  def generateLStepAxiom(axiomDataList : List[AxiomData]) : Theorem = {
    // Only non-deterministic atomic operations contribute extra disjuncts here. Everything else
    // goes through the functional pre/lstepf/gstepf/pcstepf disjunct.
    val indetAtomicExprs = axiomDataList flatMap { //Check if there is an indeterm atomic operation
      case(AxiomDataAtomicStepIndeterm(label, nextlabel, action, call, precondition, outparams)) =>
        // Output parameters are equated with fresh existential copies inside the diamond, matching
        // the variables used in the precondition.
        val outeqs = outparams.zip(mkExVars(outparams)).map(e => mkeq(e._1,e._2))
        //pc=label & a=action & pc0=nextlabel
        // & precondition
        // & diamond(call, gs0=gs & ls0=ls & outeqs)
        val exp = mk_t_f_conjunction(List(mkeq(mkpc(label), pcVar),
          mkeq(a, substTid(action)),
          mkeq(mkpc(nextlabel), pcVar0), precondition,
          mkdia(call, mk_t_f_conjunction(mkeq(gs0, gs) ::
            mkeq(ls0, ls) :: outeqs))))
        List(exp)
      case _ => Nil
    }

    ref_lstepExpr = mk_t_f_disjunction(mk_conjunction(List(
      preAp(gs, ls, pcVar, a),
      mkeq(ls0,lstepfAp(gs, ls, pcVar, a)),
      mkeq(gs0,gstepfAp(gs, ls, pcVar, a)),
      mkeq(pcVar0,pcstepfAp(gs, ls, pcVar, a)))) :: indetAtomicExprs)

    new Theorem(lstepOp.opsym.name, TreeConstrs.mkseq(Nil, List(mkeq(
      mkopap(lstepOp, List(gs, ls, pcVar, a, gs0, ls0, pcVar0)), ref_lstepExpr))), Nil, "")
  }

  /**
   * The purpose of this function is to generate the precondition theorems of the form pre-lab from AxiomData.
   *
   * Example:
   *
   * PRE-II
   *   pre-i(gs,ls[t],pc[t],a) <-> a=gsops(GOOP_III,v,vis')
   *
   * For invoked and atomic operations a disjunction of the preconditions is built for each label.
   *
   * Example:
   *
   * PRE-IIIB
   *   pre-fourb(gs,ls[t],pc[t],a, k) <->
   *     (a=ls_action(k, new_init) & pre-new_init(gs,ls,pc,ls_action(k, new_init)))
   *   | (a=ls_action(k, prop_step) & pre-prop_step(gs,ls,pc,ls_action(k, prop_step)))
   *
   * @param axiomDataList List of AxiomData from which sequents are generated.
   * @param externalLabels List of external labels, used to build the "external" precondition.
   * @return List of theorems which holds the pre axioms.
   */
  def generatePreAxioms(axiomDataList : List[AxiomData], externalLabels : List[String]) : List[Theorem] = {
    val labexprs = axiomDataList flatMap {
      case AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct) =>
        List((label, progStepPreExpr(alpha, label, nextCompLabel, substSel(action, List(), ls, gs), Nil)))
      case AxiomDataProgStepReturn(label, nextLabel, action, post) =>
        List((label, mkeq(a, substSel(action, List(), ls, gs))))
      case _ => Nil
    }
    //NORMAL OPERATIONS
    //Equivalence for the precondition of each label
    val preAxiomsInternal = labexprs.map({ case (lab, expr) =>
      val seq = TreeConstrs.mkseq(Nil, List(mkeq(preAp(gs, ls, mkpc(lab), a), expr)))
      // "s" and "ls" are attached only if the sequent qualifies as a simplifier rule; otherwise
      // the theorem is generated without them.
      val usedfors = if (seq.good_as_simp_rule._1) List("s", "ls") else Nil
      new Theorem("pre-" + lab, seq, usedfors, "")
    })

    //EXTERNAL LABELS
    //Build big disjunctions for all external labels.
    val externalMap = axiomDataList.foldLeft(Map.empty[String,List[Expr]]){
      // Invoke, simple atomic and deterministic atomic entries for the same label are collected so
      // that one pre theorem per external label is a disjunction over all operations starting
      // there.
      case (currMap, AxiomDataProgStepInvoke(label, nextCompLabel, action, inputVars, inputVars0, preElem, declproc)) =>
        currMap + (label -> (currMap.getOrElse(label, Nil) :+ preElem))
      case (currMap, AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, simplifiedProg, preElem, declproc)) =>
        currMap + (label -> (currMap.getOrElse(label, Nil) :+ preElem))
      case (currMap, AxiomDataAtomicStepDeterm(label, nextLabel, action, call, preElem, outvars, declproc)) =>
        currMap + (label -> (currMap.getOrElse(label, Nil) :+ preElem))
      case (currMap, _) => currMap
    }
    val preAxiomsExternal = externalMap.map({ case (lab, exprs) =>
      val seq = TreeConstrs.mkseq(Nil, List(mkeq(preAp(gs, ls, mkpc(lab), a), mk_t_f_disjunction(exprs))))
      val usedfors = if (seq.good_as_simp_rule._1) List("s", "ls") else Nil
      new Theorem("pre-" + lab, seq, usedfors, "")
      //Sorted to have a predictable order
    }).toList.sortBy(thm => thm.theoremname)

    //Missing external labels (for which no operation is declared), a theorem pre-lab <-> False is added
    val preAxiomsMissing = detdifference(externalLabels,externalMap.keySet.toList).map(lab => {
      val seq = TreeConstrs.mkseq(Nil, List(mkeq(preAp(gs, ls, mkpc(lab), a), false_op)))
      new Theorem("pre-" + lab, seq, List("s","ls"), "")
    }).sortBy(thm => thm.theoremname)

    //Build complete list
    preAxiomsInternal ::: preAxiomsExternal ::: preAxiomsMissing
  }

  /**
   * The purpose of this function is to generate the Lstepf equalities from the AxiomData.
   *
   * Example:
   *
   * LSTEPFJA-S1
   *   lstepfja(gs,ls[t],pc[t])(Xstep-sort-XgXandXlX(XaX)X) = ls[t := ins_l(falsept_l(gs), splitkey_l(gs, falsept_l(gs)), ls[t])]
   *
   * (Inlining auxiliary calls)
   * LSTEPFIAP-CCDRIV1
   *   lstepfiap_cc(gs,ls[t],pc[t])(Xo-driv-lockXaX) = ls[t := alloclockedtes_l(gs, ls[t], inv_l(t))]
   *
   * (Invoking operations, inlining auxiliaries)
   * LSTEPFIAP-CCSRVIR0
   *   lstepfiap_cc(gs,ls[t],pc[t])(Xser-vir-navXXXX) = ls[t := vipapgetbybkl0_l(gs, ls[t], inv_l(t, gs, ls[t]), glemptyv_g(gs))]
   *
   * (Lstepf when returning from operation)
   * LSTEPFJA-CCCHECKPARITY1
   *   lstepfja_cc(gs,ls[t],pc[t])(XcheckparityX(out, i)) = ls[t]
   */
  def generateLstepfAxioms(axiomDataList : List[AxiomData]) : List[Theorem] = {
    axiomDataList.flatMap({
      case(AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct)) =>
        //lstepf-label

        val actionWithTid = action.free.contains(threadid) && !absAct
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        //absAct => action will only be inside the lstepf not a global operation
        val exprMap = progStepLstepfMap(alpha, label, nextCompLabel, if(absAct) a else action, expandLS, Nil)
        //Output as -index if several instances with the same label are created.
        exprMap.zipWithIndex.map({
          case ((act, lstepf), index) =>
            //Append label extension
            val ind = if (exprMap.size>1) ("-"+index) else ""
            val succ = if (expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), act), lstepf) else
            // A thread-dependent action is valid only for the local state whose lsid is t, so the
            // equation is guarded by lsid(ls) = t.
            if (actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid), mkeq(lstepfAp(gs, ls, mkpc(label),
              substSel(act, List(threadid), ls, gs)), lstepf)) else
              mkeq(lstepfAp(gs, ls, mkpc(label), substSel(act, Nil, ls, gs)), lstepf)
            new Theorem("lstepf-"+label+ind, TreeConstrs.mkseq(Nil, List(succ)), List("s", "ls"), "")
        })

      case(AxiomDataProgStepReturn(label, nextLabel, action, post)) =>
        //lstepf-label
        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        // A return step leaves the local state unchanged; only the program counter moves.
        val succ = if (expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), action), mklsAp(lstatevars)) else
        if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid), mkeq(lstepfAp(gs, ls, mkpc(label),
          substSel(action, List(threadid), ls, gs)),ls))
        else mkeq(lstepfAp(gs, ls, mkpc(label),
          substSel(action, Nil, ls, gs)), ls)
        List(new Theorem("lstepf-" + label, TreeConstrs.mkseq(Nil, List(succ)), List("s", "ls"), ""))

      case(AxiomDataProgStepInvoke(label, nextCompLabel, action, inputVars, inputVars0, preElem, declproc)) =>
        //lstepf-label-callee

        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        // The invoke step stores the renamed input values into the local state.
        val invokeUpdate = if(actionWithTid) stateXovUpdate(inputVars.zip(inputVars0), ls, expandLS, substTerms = false, List(threadid)) else
          stateXovUpdate(inputVars.zip(inputVars0), ls, expandLS, substTerms = false, Nil)
        val laxiom = if(expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), action), invokeUpdate) else
        if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
          mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, threadid :: inputVars0, ls, gs)), invokeUpdate))
        else mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, inputVars0, ls, gs)), invokeUpdate)
        // The procedure name is appended because several operations can be invoked at the same
        // external label, and each needs its own theorem name.
        List(new Theorem("lstepf-" + label + "-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(laxiom)), List("s", "ls"), ""))

      case(AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, userprog, preElem, declproc)) =>
        //lstepf-label-callee
        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        // Only the first entry of the map is used, so a simplifiable atomic program is expected to
        // yield a single lstepf instance.
        val lstepf = progStepLstepfMap(userprog, label, nextLabel, action, expandLS, inoutvars).toList.head._2
        val laxiom = if(expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), action), lstepf) else
        if(actionWithTid)
          mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, threadid :: detdifference_eq(action.free,allstatevars),
              ls, gs)), lstepf))
        else mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free,allstatevars), ls, gs)), lstepf)
        List(new Theorem("lstepf-" + label + "-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(laxiom)), List("s","ls"), ""))

      case(AxiomDataAtomicStepDeterm(label, nextLabel, action, call, preElem, outvars, declproc)) =>
        //lstepf-label-callee
        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        val outeqs =  outvars.zip(mkExVars(outvars)).map(e => mkeq(e._1,e._2))
        val laxiom = if(expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars,ls,gs)),
          ls0) else
        if(actionWithTid)  mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
          mkeq(lstepfAp(gs, ls, mkpc(label),
            substSel(action, threadid :: detdifference_eq(action.free, allstatevars), ls,gs)), ls0))
        else mkeq(lstepfAp(gs, ls, mkpc(label),
          substSel(action, detdifference_eq(action.free, allstatevars), ls,gs)), ls0)
        val ldesc = if(expandLS)
          substSel(mkdia(call, mk_t_f_conjunction(mkeq(mklsAp(lstatevars), ls0) :: outeqs)), lstatevars,ls,gs) else
          substSel(mkdia(call, mk_t_f_conjunction(mkeq(mklsAp(lstatevars), ls0) :: outeqs)), Nil,ls,gs)
        // The deterministic atomic case is stated as an equivalence between the lstepf equation
        // and the diamond that defines ls0. No simplifier flags are attached to it.
        List(new Theorem("lstepf-" + label + "-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(mkeq(laxiom,ldesc))), Nil, ""))

      case _ => Nil
    })
  }
}
