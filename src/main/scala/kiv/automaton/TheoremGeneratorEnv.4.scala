package kiv.automaton

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.OpXovConstrs._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.{Primitive, Typeerror}
import scala.language.postfixOps

import kiv.prog._

import kiv.printer.Prettyprint
import Primitive.detunion
import AutomatonSpecUtils._
import kiv.util.Primitive.{detdifference_eq, detintersection_eq}

/**
  * Common class that provides utilities required to generate the automaton theorems given a particular automaton spec.
  */
class TheoremGeneratorEnv {

  /**
    * Generates the pc step for a program of an automaton spec.
    * Returns:
    *   - An Expr giving the pc after the step for label.
    *   - A list of labels that this step can result in. For example, after the step for a nested if-else
    *     statement the automaton can be at one of the inner branch statement labels.
    *
    * @param alpha                 - The program that should be used to generate the pc test.
    * @param label                 - The current label.
    * @param nextCompLabel         - The label that should be followed when the current program is complete.
    * @return The pc expression and the labels the step can result in.
    */
  def progStepPCstepfExpr(alpha: PExpr, label: String, nextCompLabel: String): (Expr, List[String]) = {
    alpha match {
      case ap: PAp => throw Typeerror("progStepPCstepfExpr: " ++ Prettyprint.xpp(ap) ++ " not supported as a program.")
      case fma: Expr => throw Typeerror("progStepPCstepfExpr: Expression " ++ Prettyprint.xpp(fma) ++ " not supported as a program.")
      case prog: Prog =>
        prog match {

          // For programs that will result in the automaton progressing to the next label (skip, assignment & procedure call),
          // return the pc equality test and the next label.
          case Comp(_: Await, prog2) => progStepPCstepfExpr(prog2, label, nextCompLabel)
          // Steps into prog1 only, with the first label of prog2 as its continuation; the caller's
          // nextCompLabel is not passed on. The Await-headed Comp case just above must stay before
          // this general case, or an Await head would be stepped instead of being skipped.
          case Comp(prog1, prog2) => progStepPCstepfExpr(prog1, label, progNextLabels(prog2).head)
          case _: Parasg1 | Skip | _: Atomic | _: Call =>
            (mkpc(nextCompLabel), List(nextCompLabel))
          // Abort never leaves its label.
          case Abort => (mkpc(label), List(label))
          case Let(avdecl, prog) =>
            // A let goes straight to its body's first label, ignoring nextCompLabel.
            val nextLbl = progNextLabels(prog).head
            (mkpc(nextLbl), List(nextLbl))

          // Anyif handler.
          case If0(bxp0, prog1, optprog2) =>
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val nextLbl1 = progNextLabels(prog1).head
              // With no else branch, a false test continues at nextCompLabel.
              val nextLbl2 = if (optprog2.nonEmpty) progNextLabels(optprog2.get).head else nextCompLabel
              (pcBranchExpr(substSel(bxp, Nil, ls, gs), nextLbl1, nextLbl2), List(nextLbl1, nextLbl2))
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as an if test.")

          // Anywhile handler.
          case While(bxp0, prog) =>
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val nextLbl = progNextLabels(prog).head
              (pcBranchExpr(substSel(bxp, Nil, ls, gs), nextLbl, nextCompLabel), List(nextLbl, nextCompLabel))
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as a while test.")

          // Itlanyif handler.
          case Itllet(_, prog2) => progStepPCstepfExpr(prog2, label, nextCompLabel)
          case Itlif0(bxp0, prog1, optprog2) =>
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog1, label, nextCompLabel)
              // A missing else is stepped as Skip, so in that case the pc goes to nextCompLabel.
              // Both branches start from the same label, and their label lists are merged.
              val (prog2pcstepf, prog2labs) = progStepPCstepfExpr(optprog2.getOrElse(Skip), label, nextCompLabel)
              (mkIteIfRequired(substSel(bxp, Nil, ls, gs), prog1pcstepf, prog2pcstepf), detunion(prog1labs, prog2labs))
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as an if* test.")

          // Anychoose handler.
          case Choose(vl, bxp, prog, prog2) =>
            val nextLbl1 = progNextLabels(prog).head
            val nextLbl2 = progNextLabels(prog2).head
            (pcChooseExpr(label, nextLbl1, nextLbl2, vl), List(nextLbl1, nextLbl2))
          case Itlchoose(vl, bxp, prog, prog2) =>
            val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog, label, nextCompLabel)
            val (prog2pcstepf, prog2labs) = progStepPCstepfExpr(prog2, label, nextCompLabel)
            // The existential ranges over the "0" copies of the choose variables, the same names
            // chooseActionExpr uses as arguments.
            val chooseEx = mkExVars(vl)
            (mkIteIfRequired(mkex(chooseEx, mkeq(a, chooseActionExpr(label, vl))),
                             prog1pcstepf, prog2pcstepf), detunion(prog1labs, prog2labs))

          // Anypor handler.
          case Por(prog1, prog2) =>
            val nextLbl1 = progNextLabels(prog1).head
            val nextLbl2 = progNextLabels(prog2).head
            (pcOrExpr(label, nextLbl1, nextLbl2), List(nextLbl1, nextLbl2))
          case Itlpor(prog1, prog2) =>
            val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog1, label, nextCompLabel)
            val (prog2pcstepf, prog2labs) = progStepPCstepfExpr(prog2, label, nextCompLabel)
            (mkIteIfRequired(orActionBxp(label), prog1pcstepf, prog2pcstepf), detunion(prog1labs, prog2labs))

          // Itlwhile handler. Create if-then-else expressions & combine them together into one pcstepf
          case Itlwhile(bxp0, prog) =>
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog, label, nextCompLabel)
              (mkIteIfRequired(substSel(bxp, Nil, ls, gs), prog1pcstepf, mkpc(nextCompLabel)),
                nextCompLabel :: prog1labs)
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as a test.")

          // Unexpected programs.
          case _: AnyPar | _: Await | _: Bcall | _: Call | _: Exprprog | _: Forall | _: IntPar | Pblocked | _: Throw0 | _: TryCatch | _: Pstar =>
            throw Typeerror("Illegal program in progStepPCstepfExpr")
          // Non-core programs.
          case _: IntPar | _: Bcall | _: Labeled3 | _: Precall | _: ReturnAsg | _: When | _: Loop =>
            throw Typeerror("Illegal program in progStepPCstepfExpr")
          case Annotated(optlabel, prog) =>
            throw Typeerror("Illegal program in progStepPCstepfExpr")
          case _: ReturnProg | _:MatchProg => throw Typeerror("Illegal program in progStepPCstepfExpr")
        }
    }
  }

  // program expression constructors
  /**
    * Takes a list of xov expressions and returns an updated local state with the updated expressions.
    *
    * @param expr        The expression to be updated.
    * @param asglist     The list of assignments that should be updated.
    * @param expandBase  Controls whether the variables are substituted directly or
    *                    if nested set functions should be created instead (e.g. set_a (a l) e).
    * @param substTerm   Controls whether the term in each assignment should have reads to the state
    *                    substituted (i.e. select_* l). Should be set to true if term contains reads to the state.
    * @return            The updated expression.
    */
  private def substUpdatedLS(expr: Expr, asglist: List[(Xov, Expr)], expandBase: Boolean, substTerm: Boolean): Expr = {
    if (expandBase) {
      val (xovli, termli) = asglist.unzip
      expr.subst(xovli, termli, expand = true, simult = false)
    } else {
      // With this option, each selector read of an assigned variable is replaced by its new term,
      // one assignment at a time in list order. Otherwise ls is replaced by an ls wrapped in
      // nested setters.
      if (options.contains(SimplifiedItlAutomatonOption))
        asglist.foldLeft(expr) { case (expr_state, asg) => expr_state.subst_trm(substSel(asg._1, Nil, ls, gs),
          if (substTerm) substSel(asg._2, Nil, ls, gs) else asg._2) }
      else {
        val updatedLs = stateXovUpdate(asglist, ls, expandBase=false, substTerms=substTerm, Nil)
        expr.subst_trm(ls, updatedLs)
      }
    }
  }

  private def substAction(optaction: Option[Expr]): Expr =
    // TODO We might want to check that action does not modify variables in pc & ls.
    //  The meaning of the automaton gets complicated otherwise.
    optaction getOrElse tau

  /* Helper function that returns the procedure call corresponding to an atomic label. */
  private def generateAtomicStepCall(decl: LabOpdecl, nosubst: Boolean): Prog = {
    val procdecl = decl.declprocdecl

    // threadid is not loaded from the state; fplToApl passes it as the tid selector on ls instead.
    val valueparams = procdecl.fpl.fvalueparams.filterNot(_ eq threadid).distinct
    val varparams = procdecl.fpl.fvarparams.distinct
    val outparams = procdecl.fpl.foutparams.distinct
    // Only var/out parameters that the body actually assigns are written back afterwards.
    val usedvars = detintersection_eq(varparams ::: outparams, procdecl.prog.asgv)
    val usedvarsLS = detintersection_eq(usedvars, lstatevars)
    val usedvarsGS = detintersection_eq(usedvars, gstatevars)

    // Without substitution, the call uses the formal parameters as actuals and there is no read
    // from or write-back to ls/gs.
    if (nosubst) return Call(procdecl.proc, fplToAplNoSubst(procdecl.fpl))

    // replace extracted parts of state with selector function applications to ls and gs
    val initAsgs = (detintersection_eq(valueparams, allstatevars) ::: varparams).
      map(x => Asg(x, substSel(x, Nil, ls, gs)))
    val endAsgs = (if (usedvarsLS.nonEmpty) List(Asg(ls, stateXovUpdate(usedvarsLS.map(x => (x, x)), ls, expandBase = false, substTerms = false, Nil))) else Nil) :::
      (if (usedvarsGS.nonEmpty) List(Asg(gs, stateXovUpdate(usedvarsGS.map(x => (x, x)), gs, expandBase = false, substTerms = false, Nil))) else Nil)

    // glue everything together
    val cpart = Call(procdecl.proc, fplToApl(procdecl.fpl))
    // The resulting order is: load parameters from the state, call, then write assigned state
    // variables back. For example, with var x local: x := sel_x(ls); call; ls := set_x(ls, x).
    val rpart = if (endAsgs.nonEmpty) Comp(cpart, Parasg1(endAsgs)) else cpart
    if (initAsgs.nonEmpty) Comp(Parasg1(initAsgs), rpart) else rpart
  }

  /* Helper function that returns the procedure call corresponding to an global label. */
  private def generateGlobalStepCall(decl: LabOpdecl): Prog = {
    val procdecl = decl.declprocdecl

    val valueparams = procdecl.fpl.fvalueparams.filterNot(x => (x eq pcf) || (x eq lsf)).distinct
    val varparams = procdecl.fpl.fvarparams.filterNot(x => (x eq pcf) || (x eq lsf)).distinct
    val usedvars = detintersection_eq(varparams, procdecl.prog.asgv)
    val usedvarsGS = detintersection_eq(usedvars, gstatevars)

    // replace extracted parts of state with selector function applications to ls and gs
    val initAsgs = (detintersection_eq(valueparams, allstatevars) ::: varparams).
      map(x => Asg(x, substSel(x, Nil, ls, gs)))
    // A global step writes back only gs. pc and ls were removed from the parameters above, so they
    // are never updated here.
    val endAsgs = (if (usedvarsGS.nonEmpty) List(Asg(gs, stateXovUpdate(usedvarsGS.map(x => (x, x)), gs, expandBase = false, substTerms = false, Nil))) else Nil)

    // glue everything together
    val cpart = Call(procdecl.proc, fplToApl(procdecl.fpl))
    val rpart = if (endAsgs.nonEmpty) Comp(cpart, Parasg1(endAsgs)) else cpart
    if (initAsgs.nonEmpty) Comp(Parasg1(initAsgs), rpart) else rpart
  }

  private def fplToApl(fpl: Fpl) = Apl(fpl.fvalueparams.map(x => if (x eq threadid) mkopap(tidSel, List(ls)) else x), fpl.fvarparams, fpl.foutparams)

  private def fplToAplNoSubst(fpl: Fpl) = Apl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams)

  private def atomicStepAction(decl: LabOpdecl): Expr = {
    // Only value parameters that are not state variables become action arguments.
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, allstatevars)
    val outVars0 = mkExVars(decl.declprocdecl.fpl.foutparams)

    if (decl.optaction.nonEmpty)
      // Each state variable becomes its selector on ls or gs. threadid is excluded from
      // substitution, so it stays free here; deltaByLabelDecls later replaces it with the tid
      // selector via substTid. Out parameters become their "0" copies.
      decl.optaction.get.subst(allstatevars ::: decl.declprocdecl.fpl.foutparams, allstatevars.map(substSel(_, List(threadid), ls, gs)) ::: outVars0, expand=true, simult=false)
    else {
      val atomicActionType = Type.mkfuntype(threadid.typ :: inVars.map(_.typ) ::: outVars0.map(_.typ), actionType)
      val atomicOp = makeop(mkatomicActionOpSym(decl.declprocdecl.procsym), atomicActionType)
      // substSel leaves threadid unchanged because it is in the no-substitute list, so the first
      // argument is threadid itself.
      mkopap(atomicOp, substSel(threadid, List(threadid), ls, gs) :: inVars ::: outVars0)
    }
  }

  private def globalStepAction(decl: LabOpdecl): Expr = {
    val gstateSels = gstatevars.map(gsv =>
      mkopap(makeop(mkSelSym(gsv.xovsym), Type.mkfuntype(List(gstateType), gsv.typ)), List(gs)))
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, allstatevars)
    val outVars0 = mkExVars(decl.declprocdecl.fpl.foutparams)

    if (decl.optaction.nonEmpty)
      decl.optaction.get.subst(gstatevars, gstateSels, expand=true, simult=false)
    else if (inVars.isEmpty && outVars0.isEmpty)
      // With no arguments the global action is a constant.
      makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), actionType).toInstOp
    else {
      val globalActionType = Type.mkfuntype(inVars.map(_.typ) ::: outVars0.map(_.typ), actionType)
      val globalOp = makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), globalActionType)
      mkopap(globalOp, inVars ::: outVars0)
    }
  }
  // end

  // action constructors

  private def mkIteIfRequired(bxp: Expr, e1: Expr, e2: Expr): Expr = if (e1.eql_mod_ac(e2)) e1 else mkite(bxp, e1, e2)

  private def mkIteIfRequiredMap(bxp: Expr, e1: Map[Expr, Expr], e2: Map[Expr, Expr], defaultExpr: Expr) = {
    val e1Actions = e1.keySet
    val e2Actions = e2.keySet
    val actions = detunion(e1Actions.toList, e2Actions.toList)
    val exprs: Map[Expr, Expr] = actions.map(action =>
      action -> mkIteIfRequired(bxp, e1.getOrElse(action, defaultExpr), e2.getOrElse(action, defaultExpr))).toMap
    // With one action the result keeps that action as its key; with several, the key becomes the
    // generic action variable a. If all branches then agree, the map collapses to a single entry
    // under that key. For example, {f -> e} and {g -> e} give {a -> e}.
    val resaction = if (actions.length == 1) actions.head else a // simplify if we can
    if (exprs.values.toList.distinct.size == 1) Map(resaction -> exprs.values.toList.head) else exprs // simplify if we can
  }

  private def orActionBxp(label: String): Expr = {
    // The action name uses only the text after the last underscore. For example, "p_L3" gives
    // "orL3", and a label without an underscore is used whole.
    val realLabel = label.split("_").last
    val orActionType = Type.mkfuntype(List(GlobalSig.bool_type), actionType)
    val orOp = makeop(Symbol("or" ++ realLabel), orActionType)
    mkeq(a, mkopap(orOp, List(GlobalSig.true_op)))
  }

  private def preOrActionExpr(label: String): Expr = {
    val realLabel = label.split("_").last
    val orActionType = Type.mkfuntype(List(GlobalSig.bool_type), actionType)
    val orOp = makeop(Symbol("or" ++ realLabel), orActionType)
    mkdis(mkeq(a, mkopap(orOp, List(GlobalSig.true_op))), mkeq(a, mkopap(orOp, List(GlobalSig.false_op))))
  }

  /**
   * Appends "0" to the name only; for example, x becomes x0.
   */
  private def mkExVars(varlist: List[Xov]): List[Xov] = varlist.map(xov => mkxov(Symbol(xov.xovsym.name + "0")))

  private def mkNewExVars(varlist: List[Xov], forbs: List[Xov]): List[Xov] = DefNewSig.new_xov_list(varlist, varlist, forbs, add_number = true)

  private def chooseActionExpr(label: String, choosevl: List[Xov]): Expr = {
    val realLabel = label.split("_").last
    val chooseActionType = Type.mkfuntype(choosevl.map(_.typ), actionType)
    val chooseOp = makeop(Symbol("choose" ++ realLabel), chooseActionType)
    mkopap(chooseOp, mkExVars(choosevl))
  }

  private def preChooseActionExpr(label: String, choosevl: List[Xov], bxp: Expr): Expr = {
    // The choose variables are first renamed to their "0" copies, and those copies are then
    // protected from selector substitution. Either some values pass the test and the action is the
    // choose action on them, or none pass and the action is tau.
    val sbxp = substSel(bxp.subst(choosevl, mkExVars(choosevl), expand=false, simult=false), mkExVars(choosevl), ls, gs)
    mkdis(
      mkex(mkExVars(choosevl),
         mkcon(sbxp, mkeq(a, chooseActionExpr(label, choosevl)))),
      mkcon(mkeq(a, tau),
            mkneg(mkex(mkExVars(choosevl), sbxp))))
  }

  private def atomicActionExpr(label: String, atomicVars: List[Xov], atomicAsgv: List[Xov]): Expr = {
    val realLabel = label.split("_").last
    val atomicActionArgs = atomicVars.map(_.typ) ::: atomicAsgv.map(_.typ)
    // With no arguments the action is a constant of action type rather than a function
    // application.
    val atomicActionType = if(atomicActionArgs.nonEmpty) Type.mkfuntype(atomicActionArgs, actionType) else actionType
    val atomicOp = makeop(Symbol("atomic" ++ realLabel), atomicActionType)
    if (atomicActionArgs.nonEmpty) mkopap(atomicOp, atomicVars ::: mkExVars(atomicAsgv)) else new InstOp(atomicOp, actionType)
  }

  private def preAtomicActionExpr(label: String,
                                  atomicVars: List[Xov], atomicAsgv: List[Xov],
                                  bxp: Expr,
                                  alpha: PExpr): Expr = {
    // The atomic variables must equal their current state values. alpha must be able to terminate
    // with each assigned variable equal to its "0" copy, which is also an argument of the action.
    mkex(atomicVars ::: mkExVars(atomicAsgv),
      mk_t_f_conjunction(List(
        substSel(bxp, Nil, ls, gs),
        mkeq(a, atomicActionExpr(label, atomicVars, atomicAsgv)),
        mk_t_f_conjunction(atomicVars.map(v => mkeq(v, substSel(v, Nil, ls, gs)))),
        mkdia(alpha,
          mk_t_f_conjunction(atomicAsgv.zip(mkExVars(atomicAsgv)).map(v => mkeq(v._1, v._2))),
          ExceptionSpecification.default_dia))))
  }

  private def callActionExpr(label: String, apl: Apl): Expr = {
    val varp = apl.avarparams.flatMap(_.vars).distinct
    val outp = apl.aoutparams.flatMap(_.vars).distinct
    val realLabel = label.split("_").last
    // Value parameters are not part of the call action. With no var or out parameters, the action
    // is a constant.
    if (varp ::: outp nonEmpty) {
      val callActionType = Type.mkfuntype(varp.map(_.typ) ::: outp.map(_.typ), actionType)
      val callOp = makeop(Symbol("call" ++ realLabel), callActionType)
      mkopap(callOp, mkExVars(varp) ::: mkExVars(outp))
    } else {
      makeop(Symbol("call" ++ realLabel), actionType).toInstOp
    }
  }

  private def preCallActionExpr(label: String, apl: Apl, call: Call, optdecl: Option[Anydeclaration]): Expr = {
    val valuep = apl.avalueparams.flatMap(_.vars).distinct
    val varp = apl.avarparams.flatMap(_.vars).distinct
    val outp = apl.aoutparams.flatMap(_.vars).distinct

    val inputVars = valuep ::: varp
    val inputZip = inputVars.zip(inputVars.map(substSel(_, Nil, ls, gs)))
    val diaZip = mkExVars(varp).zip(varp) ::: mkExVars(outp).zip(outp)
    // For an atomic procedure, the body's test is instantiated with the actual parameters.
    // Otherwise, or when there is no declaration, the precondition is just true.
    val preElem = optdecl.map(decl =>
      if (decl.declprocdecl.prog.atomicp)
        decl.declprocdecl.prog.simplebxp.subst(decl.declprocdecl.fpl.allparams, apl.allparams.map(_.toExpr), expand=true, simult=false)
      else GlobalSig.true_op).getOrElse(GlobalSig.true_op) // if atomic we get the pre-cond of the corresponding atomic block, otherwise true
    mkex(inputVars ::: mkExVars(varp) ::: mkExVars(outp),
      mk_t_f_conjunction(List(
                        mkeq(a, callActionExpr(label, apl)),
                        mk_t_f_conjunction(inputZip.map(pr => mkeq(pr._1, pr._2))),
                        preElem,
                        mkdia(call,
                                       mk_t_f_conjunction(diaZip.map(pr => mkeq(pr._1, pr._2))),
                                       ExceptionSpecification.default_dia))))
  }

  private def preItlChooseActionExpr(label: String, choosevl: List[Xov], bxp: Expr, prog2pre: Expr): Expr = {
    val sbxp = substSel(bxp.subst(choosevl, mkExVars(choosevl), expand=false, simult=false), mkExVars(choosevl), ls, gs)
    mkdis(
      mkex(mkExVars(choosevl),
        mkcon(sbxp, mkeq(a, chooseActionExpr(label, choosevl)))),
      mkcon(prog2pre,
        mkneg(mkex(mkExVars(choosevl), sbxp))))
  }

  // substitution helpers
  private def substSel(term : Expr, nosubst : List[Xov], lsExpr : Expr, gsExpr : Expr) : Expr = {
    val xovli = term.free.filterNot(nosubst.contains)
    val termli = xovli.map {
      // Global state is checked first, so a variable in both lists is read from gs. Variables that
      // are in neither list are left as they are.
      case x if gstatevars.contains(x) =>
        val selop = makeop(mkSelSym(x.xovsym), Type.mkfuntype(List(gstateType), x.typ))
        mkopap(selop, List(gsExpr))
      case x if lstatevars.contains(x) =>
        val selop = makeop(mkSelSym(x.xovsym), Type.mkfuntype(List(lstateType), x.typ))
        mkopap(selop, List(lsExpr))
      case x => x
    }
    term.subst(xovli, termli, expand=true, simult=false)
  }

  private def substRely(gsExpr: Expr, tidExpr: Expr, gs0Expr: Expr): Expr = {
    val termli = xovli_rely.map {
      case x if gstatevars.contains(x) =>
        val selop = makeop(mkSelSym(x.xovsym), Type.mkfuntype(List(gstateType), x.typ))
        mkopap(selop, List(gsExpr))
      case x if gstatevars0.contains(x) =>
        // the selector is named after the variable without its trailing "0"
        val selop = makeop(mkSelSym(Symbol(x.xovsym.name.init)), Type.mkfuntype(List(gstateType), x.typ))
        mkopap(selop, List(gs0Expr))
      case x if x eq threadid => tidExpr
      case x => throw Typeerror("Unexpected variable " ++ x.xovsym.name ++ " in rely condition.")
    }
    // Requires optrely to be defined. Only state variables, their "0" copies and threadid may
    // occur; anything else raises a Typeerror.
    optrely.get._1.subst(xovli_rely, termli, expand = true, simult = false)
  }

  def substTid(e: Expr): Expr = {
    e.subst(List(threadid), List(mkopap(tidSel, List(ls))), expand = true, simult = false)
  }

  private def substInitpred(gsExpr : Expr) : Expr = {
    val lsfAp = mkap(lsf, List(threadid))
    val lsfTidSel = mkopap(makeop(mkSelSym(threadid.xovsym), Type.mkfuntype(List(lstateType), threadid.typ)), List(lsfAp))
    // pcf is not substituted, and every thread's local state must carry its own id under the tid
    // selector.
    mk_t_f_con(substSel(initpred, List(pcf), ls, gsExpr), mkall(List(threadid), mkeq(threadid, lsfTidSel)))
  }

  private def stateXovUpdate(assignlist: List[(Xov, Expr)], base: Xov,
                             expandBase: Boolean, substTerms: Boolean,
                             noSubst: List[Xov]): Expr = {
    if (expandBase) {
      val statevs = if (base.typ eq ls.typ) lstatevars else gstatevars
      // State variables of the record's own kind are excluded from selector substitution, so a
      // term like x inside the new ls record stays x and is not rewritten to a read of the old ls.
      val realNoSubst = if (base.typ eq ls.typ) noSubst ::: lstatevars else noSubst ::: gstatevars
      val statevsUpdate = statevs.map {
        v =>
          // `find` takes the first assignment to v, so a later duplicate is ignored. A state
          // variable with no assignment keeps itself as its field value.
          val upd = assignlist.find(_._1 eq v) getOrElse ((v, v)) _2

          if (substTerms) substSel(upd, realNoSubst, ls, gs) else upd
      }
      if (base.typ eq ls.typ) mklsAp(statevsUpdate) else mkgsAp(statevsUpdate)
    } else
      // Builds nested setters in list order. For example, [(x,e1),(y,e2)] on ls gives
      // set_y(set_x(ls, e1), e2). Variables in noSubst are skipped entirely, not just left
      // unsubstituted.
      assignlist.foldLeft(base.asInstanceOf[Expr])((state, asg) => {
        if (noSubst contains asg._1)
          state
        else {
          val updateFct = makeop(mkSetSym(asg._1.xovsym), Type.mkfuntype(List(base.typ, asg._1.typ), base.typ))
          val term = if (substTerms) substSel(asg._2, noSubst, ls, gs) else asg._2
          mkopap(updateFct, List(state, term))
        }
      })
  }

  // pc helpers

  private def pcBranchExpr(bxp: Expr, ifTrue: String, ifFalse: String): Expr = mkite(bxp, mkpc(ifTrue), mkpc(ifFalse))

  private def pcOrExpr(label: String, first: String, second: String): Expr = {
    val orActionType = Type.mkfuntype(List(GlobalSig.bool_type), actionType)
    // Unlike orActionBxp, this uses the label as given, without splitting off a prefix.
    val orOp = makeop(Symbol("or" ++ label), orActionType)
    val bxp = mkeq(a, mkopap(orOp, List(GlobalSig.true_op)))
    pcBranchExpr(bxp, first, second)
  }

  private def pcChooseExpr(label: String, first: String, second: String, choosevl: List[Xov]): Expr = {
    val chooseActionType = Type.mkfuntype(choosevl.map(_.typ), actionType)
    // Uses the label as given, without splitting off a prefix.
    val chooseOp = makeop(Symbol("choose" ++ label), chooseActionType)
    val chooseExVars = choosevl.map(xov => mkxov(Symbol(xov.xovsym.name + "0")))
    val bxp = mkex(chooseExVars, mkeq(a, mkopap(chooseOp, chooseExVars)))
    pcBranchExpr(bxp, first, second)
  }

  /**
    * Delta computation for Itl programs
    *
    * @param decllist - A list of LabOpdecl containing (composite) procedures for each label
    * @param atomicDecllist - A list of LabOpdecl containing atomic actions that need deltas
    * @return A list of LabelDelta for the declarations
    */
  def deltaByLabelDecls(decllist: List[LabOpdecl], atomicDecllist: List[LabOpdecl]): List[LabelDelta] = {
    // With this option no delta obligations are produced at all.
    if (options.contains(NoDefinednessAutomatonOption))
      return List()

    val declDeltas = decllist.flatMap(decl => delta_h(decl.declprocdecl.prog))
    val optimizedAtomicDeltas = atomicDecllist.flatMap(decl => {
      val optProg = optimizedAtomicStepProg(decl.declprocdecl.prog).toList
      optProg.map(opr => new LabelDelta(decl.optlabel.get,
                                        substTid(atomicStepAction(decl)),
                                        mk_t_f_conjunction(buildDeltaAssertions(opr))))
    })
    declDeltas ++ optimizedAtomicDeltas
  }

  /**
    * Identify delta formulas
    *
    * @param alpha - The program to find Deltas for
    * @return A list of LabelDelta relating to alpha
    */
  private def delta_h(alpha: PExpr): List[LabelDelta] = {
   alpha match {
      case ap: PAp => throw Typeerror("delta_h: " ++ Prettyprint.xpp(ap) ++ " not supported as a program.")
      case fma: Expr => throw Typeerror("delta_h: Expression " ++ Prettyprint.xpp(fma) ++ " not supported as a program.")
      case prog: Prog =>
        prog match {
          // An if without an else has no second branch to visit; Comp and Por always visit both
          // parts.
          case _: Comp | _: AnyIf | _: AnyPor => delta_h(alpha.prog1) ++ (if (!alpha.anyifp || alpha.optprog2.nonEmpty) delta_h(alpha.prog2) else Nil)
          case _: AnyWhile | _: Loop | _: AnyLet => delta_h(alpha.prog)
          case _: AnyChoose => delta_h(alpha.prog) ++ delta_h(alpha.prog2)
          case Annotated(optlabel, prog) =>
            if(optlabel.isDefined)
              optlabel.get match {
                // Deltas of nested labels come first, then this label's delta with the generic
                // action a.
                case label if prog.isDefined => delta_h(prog.get) :+ new LabelDelta(label, a, mk_t_f_conjunction(buildDeltaAssertions(prog.get)))
                case _ => List()
              }
            else
              List()
          case _ => List()
        } 
    }
  }

  /**
    * Returns a list of delta assertions for the given program alpha. The delta assertions are returned as a list
    * where each assertion is a subformula of delta(alpha) such that their conjunction is logically equivalent to
    * delta(alpha). The delta assertions in the returned list should be simpler so that automated provers are able
    * to discharge resulting theorems.
    *
    * @param alpha - The program to get delta assertions for
    * @return A list of delta assertions of alpha
    */
  private def buildDeltaAssertions(alpha: PExpr): List[Expr] = {
    alpha match {
      case ap: PAp => throw Typeerror("buildDeltaAssertions: " ++ Prettyprint.xpp(ap) ++ " not supported as a program.")
      case fma: Expr => throw Typeerror("buildDeltaAssertions: Expression " ++ Prettyprint.xpp(fma) ++ " not supported as a program.")
      case prog: Prog =>
        prog match {
          case Parasg1(assignlist1) => assignlist1.map(asg => asg.term.toExpr.delta)
          // The rest of the program only needs to be defined where the awaited test holds.
          case Comp(Annotated(Some(_), Some(bxp: Await)), prog2) =>
            List(bxp.simplebxp.delta,
              mk_t_f_imp(bxp.simplebxp,
                mk_t_f_conjunction(buildDeltaAssertions(prog2))))
          case Comp(prog1, prog2) => buildDeltaAssertions(prog1) ::: buildDeltaAssertions(prog2)
          // Only the test is covered here; the branches are not descended into.
          case If0(bxp, _, _) => List(bxp.toExpr.delta)
          case itlif @ Itlif0(bxp, prog1, _) =>
            List(bxp.toExpr.delta,
              mkite(bxp.toExpr,
                mk_t_f_conjunction(buildDeltaAssertions(prog1)),
                mk_t_f_conjunction(buildDeltaAssertions(itlif.prog2))))
          case While(bxp, _) => List(bxp.toExpr.delta)
          case Itlwhile(bxp, prog) =>
            List(bxp.toExpr.delta,
              mk_t_f_imp(bxp.toExpr,
                mk_t_f_conjunction(buildDeltaAssertions(prog))))
          case loop: Loop =>
            val cxp = loop.cxp
            List(cxp.delta)
          case Call(_, apl)  => mksdia(alpha, GlobalSig.true_op, ExceptionSpecification.default_dia) :: apl.allparams.map(_.toExpr.delta)
          case Bcall(_, cxp, apl, _) => mksdia(alpha, GlobalSig.true_op, ExceptionSpecification.default_dia) :: (cxp :: apl.allparams).map(_.toExpr.delta)
          case Let(vdl, _) => vdl.map(_.term.toExpr.delta)
          // The body's assertions are needed only where each bound variable equals its term. The
          // definedness of the terms themselves is added alongside.
          case Itllet(vdl, prog) => mk_t_f_all(vdl.map(_.vari),
            mk_t_f_imp(
              mk_t_f_conjunction(vdl.map(vd => mkeq(vd.vari, vd.term.toExpr))),
              mk_t_f_conjunction(buildDeltaAssertions(prog)))
          ) :: vdl.map(_.term.toExpr.delta)
          case choose @ Choose(choosevl, _, _, _) =>
            val bxp = choose.simplebxp
            List(mk_t_f_all(choosevl, bxp.delta))
          case itlchoose @ Itlchoose(choosevl, _, prog, prog2) =>
            val bxp = itlchoose.simplebxp
            List(mk_t_f_all(choosevl, bxp.delta),
              mk_t_f_all(choosevl,
                mk_t_f_imp(bxp,
                  mk_t_f_conjunction(buildDeltaAssertions(prog)))),
              mk_t_f_imp(mk_t_f_all(choosevl, mkneg(bxp)),
                mk_t_f_conjunction(buildDeltaAssertions(prog2))))
          // A plain por contributes no assertions.
          case Por(_, _) => Nil
          case Itlpor(prog1, prog2) => List(mk_t_f_dis(
            mk_t_f_conjunction(buildDeltaAssertions(prog1)),
            mk_t_f_conjunction(buildDeltaAssertions(prog2))))
          case atomic @ Atomic(_, p) =>
            val bxp = atomic.simplebxp
            // Simple bodies are unfolded into their own assertions; otherwise the body must
            // terminate normally under the test.
            if (simpleProgp(p)) {
              List(mk_t_f_con(bxp.delta,
                mk_t_f_imp(bxp,
                  mk_t_f_conjunction(buildDeltaAssertions(p)))))
            } else {
              List(mk_t_f_con(bxp.delta,
                   mk_t_f_imp(bxp,
                              mksdia(p, GlobalSig.true_op, ExceptionSpecification.default_dia))))
             }
          case Skip => Nil
          case Annotated(_, _) => Nil
          case Labeled3(_, _) => Nil
          case ReturnProg(optexpr) =>
            if(optexpr.isEmpty) Nil else List(optexpr.get.toExpr.delta)
          case ReturnAsg(isGlobal, body) => List(body.toExpr.delta)
          case Abort => Nil

          case _: When | _: Pstar | _: TryCatch | _: Throw0 | _: MatchProg =>
            throw Typeerror("Illegal program in buildDeltaAssertions")
          case _: Spar | _: Rpar | _: Apar  | _: IntPar | _: Exprprog | _: Forall |
                _: Await | Pblocked | _:Precall =>
            throw Typeerror("Illegal program in buildDeltaAssertions")
        }
    }
  }
}
