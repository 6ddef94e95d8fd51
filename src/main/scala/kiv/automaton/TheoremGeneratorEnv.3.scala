package kiv.automaton

import kiv.automaton.AutomatonSpecUtils.{progNextLabels, simpleProgp}
import kiv.expr.{ExceptionSpecification, Expr, FormulaFct, OpXovConstrs, PAp, PExpr, Xov}
import kiv.expr.ExprConstrs.{mkdia, mkopap}
import kiv.expr.Exprfuns.{mkcon, mkeq, mkimp}
import kiv.printer.Prettyprint.xpp
import kiv.prog._
import kiv.proof.TreeConstrs.mkseq
import kiv.spec.Theorem
import kiv.util.Primitive.detdifference_eq
import kiv.util.Typeerror

class TheoremGeneratorEnv {

  def generateGstepfAxioms(axiomDataList : List[AxiomData]) : (List[Theorem], List[(String, Boolean)]) = {
    // Labels of deterministic atomic steps are kept so that the base axioms for those labels are
    // always generated per action.
    val (determAxioms, distinctLabs) = axiomDataList.flatMap({

      case determ : AxiomDataAtomicStepDeterm =>

        val label = determ.label
        val action = determ.action
        val atomicDiaProg = determ.atomicDiaProg
        val outvars = determ.outvars
        val declproc = determ.declproc

        val actionWithTid = action.free.contains(threadid)
      
        // Expansion applies only when the option is set and the action mentions threadid;
        // otherwise ls stays a single variable.
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        // Each out variable is equated with a fresh copy, e.g. outvars [o1, o2] give o1 = e1 and
        // o2 = e2, where e1 and e2 come from mkExVars.
        val outeqs = outvars.zip(mkExVars(outvars)).map(e => mkeq(e._1, e._2))
        
        val gaxiom =
          if(expandLS) mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), gs0)
          else mkeq(gstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), gs0)
        // The diamond states that running the atomic program ends in a global state equal to gs0,
        // with out variables matching their copies.
        val gdesc =
          if(expandLS) substSel(mkdia(atomicDiaProg, FormulaFct.mk_t_f_conjunction(mkeq(mkgsAp(gstatevars), gs0)::outeqs), ExceptionSpecification.default_dia), lstatevars, ls, gs)
          else substSel(mkdia(atomicDiaProg, FormulaFct.mk_t_f_conjunction(mkeq(mkgsAp(gstatevars), gs0)::outeqs), ExceptionSpecification.default_dia), Nil, ls, gs)
        
        List((new Theorem("gstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(mkeq(gaxiom, gdesc))), Nil, ""), label))

      case _ =>
        Nil
    }).unzip

    val gstepData0 = axiomDataList flatMap {
      
      case AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct, pos, procName) =>
        
        val expandLS : Boolean = options.contains(ExpandStateAutomatonOption) && !absAct && action.free.contains(threadid)
        
        val exprMap : Map[Expr, Expr] = progStepGstepfMap(alpha, label, nextCompLabel, if (absAct) a else action, expandLS, Nil)
        
        List((label, exprMap, ""))

      case stepReturn : AxiomDataProgStepReturn =>
      
        List((stepReturn.label, Map(stepReturn.action -> gs), ""))

      case invoke : AxiomDataProgStepInvoke =>
      
        List((invoke.label, Map(invoke.action -> gs), procToName(invoke.declproc)))

      case AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, alpha, pos, procName, declproc, declPC) =>
        
        val expandLS = options.contains(ExpandStateAutomatonOption) && action.free.contains(threadid)        
        
        val exprMap = progStepGstepfMap(alpha, label, nextLabel, action, expandLS, inoutvars)        
        
        List((label, exprMap, procToName(declproc)))
        
      case _ =>
        Nil
    }
    
    // Groups step data by label; each value is paired with the declaring procedure name. With ++,
    // a later entry for the same label and action replaces an earlier one.
    val gstepData = gstepData0.foldLeft[Map[String, Map[Expr, (Expr, String)]]](Map()) ((currMap, t) => {
      val s = t._1
      val exprMapNames = (t._2 transform ((ac, e) => (e, t._3))).toList
      
      //we have to sort the actions so that we get a deterministic order of the theorems below
      val exprMapNamesSorted = exprMapNames.sortBy(ae => ae._2._2)
      
      currMap + (s -> (currMap.getOrElse(s, Map()) ++ exprMapNamesSorted))
    })

    val gsunchangedList = gstepData.toList.flatMap({
      case (label, actExprMap) =>
        // True when this action leaves the global state unchanged, i.e. its gstepf value is gs
        // modulo AC.
        actExprMap.toList.map(actEx => (label, actEx._2._1 eql_mod_ac gs))
    }).sortBy((lb_bres: (String, Boolean)) => lb_bres._1)
    
    val baseAxioms = gstepData.flatMap({ case(s, actExprMap) =>
      //we have to sort the actions so that we get a deterministic order of the theorems below
      val aeList = actExprMap.toList.sortBy(ae => ae._2._2)
      // One axiom per action is emitted when the label has a single action, is a deterministic
      // atomic label, or some action gives a different gstepf value than the first. Otherwise all
      // actions share one value and a single axiom over the generic action a covers them.
      if(aeList.length==1 || distinctLabs.contains(s) ||
        aeList.tail.exists(ae => !(ae._2._1 eql_mod_ac aeList.head._2._1)))
        // Empty declaring names sort first, so a non-empty name on the head means every action of
        // this label has one. Theorems are then named by label and declaring name; otherwise an
        // index is used.
        if(aeList.head._2._2.nonEmpty)
          actExprMap.map({
            case (action, (gstepf, declname)) =>
              val actionWithTid = action.free.contains(threadid)
              val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
              val expr =
                // With the expanded local state, ls is rebuilt from lstatevars and the action is
                // used as is; a thread-dependent action instead gets an implication guarded by
                // tidSel(ls) = threadid.
                if(expandLS) mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(s), action), gstepf)
                else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
                  mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), gstepf))
                else mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), gstepf)
              new Theorem("gstepf-" + s + "-" + declname, mkseq(Nil, List(expr)), List("s", "ls"), "")
          })
        else {
          actExprMap.toList.zipWithIndex.map({
            case ((action, (gstepf, _)), index) =>
            // The index suffix is added only when the label has several actions, so theorem names
            // stay distinct per label.
            val ind = if (actExprMap.size > 1) "-" + index else ""
            val actionWithTid = action.free.contains(threadid)
            val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
            val expr =
              if(expandLS) mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(s), action), gstepf)
              else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
                mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), gstepf))
              else mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), gstepf)
            new Theorem("gstepf-" + s + ind, mkseq(Nil, List(expr)), List("s", "ls"), "")
          })
        }
      else
        List(new Theorem("gstepf-" + s, mkseq(Nil, List(if(options.contains(ExpandStateAutomatonOption) &&
            aeList.head._1.free.contains(threadid))
          mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(s), a), aeList.head._2._1)
        else mkeq(gstepfAp(gs, ls, mkpc(s), a), aeList.head._2._1))), List("s", "ls"), ""))
    }).toList.sortBy(th => th.theoremname)
    
    (baseAxioms ::: determAxioms, gsunchangedList)
  }
  
  /**
   * Returns the pcstepf axioms and, for each label, the labels the step can lead to.
   */
  def generatePCstepfAxioms(axiomDataList : List[AxiomData]) : (List[Theorem], List[(String, List[String])]) = {
    axiomDataList.flatMap({

      case AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct, pos, procName) =>

        val (pcExpr, nextLabels) = progStepPCstepfExpr(alpha, label, nextCompLabel)

        List((new Theorem("pcstepf-" + label, mkseq(Nil, List(mkeq(pcstepfAp(gs, ls, mkpc(label), a), pcExpr))), List("s", "ls"), ""), (label, nextLabels)))

      case stepReturn : AxiomDataProgStepReturn =>

        val label = stepReturn.label
        val nextLabel = stepReturn.nextLabel
        
        // A return step moves to nextLabel whatever the action is, so the generic action a is
        // used.
        List((new Theorem("pcstepf-" + label, mkseq(Nil, List(mkeq(pcstepfAp(gs, ls, mkpc(label), a), mkpc(nextLabel)))), List("s", "ls"), ""), (label, List(nextLabel))))
        
      case invoke : AxiomDataProgStepInvoke =>

        val label = invoke.label
        val nextLabel = invoke.nextLabel
        val action = invoke.action
        val declproc = invoke.declproc
        
        val actionWithTid = action.free.contains(threadid)
      
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        val pcaxiom = 
          if(expandLS) mkeq(pcstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), mkpc(nextLabel))
          else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, List(threadid), ls, gs)), mkpc(nextLabel)))
          else mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, Nil, ls, gs)), mkpc(nextLabel))

        List((new Theorem("pcstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(pcaxiom)), List("s", "ls"), ""), (label, List(nextLabel))))

      case AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, alpha, pos, procName, declproc, declPC) =>
        
        val actionWithTid = action.free.contains(threadid)
      
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        val pcaxiom = 
          if(expandLS) mkeq(pcstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), mkpc(nextLabel))
          else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel)))
          else mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel))

        List((new Theorem("pcstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(pcaxiom)), List("s", "ls"), ""), (label, List(nextLabel))))

      case determ : AxiomDataAtomicStepDeterm =>

        val label = determ.label
        val nextLabel = determ.nextLabel
        val action = determ.action
        val declproc = determ.declproc

        val actionWithTid = action.free.contains(threadid)
      
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        val pcaxiom = 
          if(expandLS) mkeq(pcstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), mkpc(nextLabel))
          else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel)))
          else mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel))

        List((new Theorem("pcstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(pcaxiom)), List("s", "ls"), ""), (label, List(nextLabel))))

      case _ =>
        Nil
    }).unzip
  }
  
  /**
   * Builds the condition under which the step at label may be taken with the given action.
   */
  def progStepPreExpr(alpha : PExpr, label : String, nextCompLabel : String, action : Expr, atomicVarsExVars : List[(Xov, Xov)]) : Expr = {
    alpha match {
      case pap : PAp => throw Typeerror("progStepPreExpr: " + xpp(pap) + " not supported as a program.")
      case e : Expr => throw Typeerror("progStepPreExpr: Expression " + xpp(e) + " not supported as a program.")
      case Comp(await : Await, s2) =>
        // The await test is conjoined with the precondition of the rest; atomic variable pairs are
        // not passed on to the rest.
        mkcon(substSel(await.simplebxp, Nil, ls, gs), progStepPreExpr(s2, label, nextCompLabel, action, Nil))
      case Comp(s1, s2) =>
        // Only the first statement forms the step; the next label is the first label of s2. An
        // empty label list for s2 throws on head.
        progStepPreExpr(s1, label, progNextLabels(s2).head, action, atomicVarsExVars)
      case Parasg1(asgl) =>
        val (atomicVars, atomicExVars) = atomicVarsExVars.unzip
        val asgelems = asgl.flatMap({
          case Asg(vari, term : Expr) =>
            // Uses reference equality on the variable, not structural equality.
            val optVarExVar = atomicVarsExVars.find(vEx => vEx._1 eq vari)
            // Assigned atomic variables are tied to their copies, with atomic variables inside the
            // term renamed to their copies as well.
            if(optVarExVar != None) List(mkeq(optVarExVar.get._2, substSel(term, atomicVars, ls, gs)).subst(atomicVars, atomicExVars, true, false))
            else Nil
          case _ =>
            Nil
        })
        FormulaFct.mk_t_f_conjunction(mkeq(a, action)::asgelems)
      // These steps impose no condition beyond matching the action.
      case Skip | Abort | _ : Let | _ : If0 | _ : While =>
        mkeq(a, action)
      case Itllet(_, prog, _, _) =>
        progStepPreExpr(prog, label, nextCompLabel, action, atomicVarsExVars)
      case Itlif(bxp, prog1, prog2) =>
        val prog1pre = progStepPreExpr(prog1, label, nextCompLabel, action, atomicVarsExVars)
        val prog2pre = progStepPreExpr(prog2, label, nextCompLabel, action, atomicVarsExVars)
        mkIteIfRequired(substSel(bxp.toExpr, Nil, ls, gs), prog1pre, prog2pre)
      case choose : Choose =>
        preChooseActionExpr(label, choose.choosevl, choose.simplebxp)
      case itlchoose : Itlchoose =>
        val prog2pre = progStepPreExpr(itlchoose.prog2, label, nextCompLabel, action, Nil)
        preItlChooseActionExpr(label, itlchoose.choosevl, itlchoose.simplebxp, prog2pre)
      case _ : AnyPor =>
        preOrActionExpr(label)
      case Itlwhile(bxp, prog, _, _) =>
        val prog1pre = progStepPreExpr(prog, label, nextCompLabel, action, Nil)
        // When the loop test fails the step only matches the action.
        mkIteIfRequired(substSel(bxp.toExpr, Nil, ls, gs), prog1pre, mkeq(a, action))
      case atomic : Atomic =>
        val bxp = atomic.simplebxp
        val p = atomic.prog
        if (simpleProgp(p))
          mkcon(substSel(bxp, Nil, ls, gs), progStepPreExpr(p, label, nextCompLabel, action, Nil))
        else
          preAtomicActionExpr(label, p.vars, p.asgv, bxp, p)
      case call : Call =>
        // The subspecification declaration is found by reference equality on the procedure; None
        // is passed when there is none.
        preCallActionExpr(label, call.apl, call, subspecDecls.find(decl => decl.declproc eq call.proc))
    }
  }
  
  /**
   * Maps each action the step can perform to the local state after the step.
   */
  def progStepLstepfMap(alpha : PExpr, label : String, nextCompLabel : String, action : Expr, expandLS : Boolean, substIgnore : List[Xov]) : Map[Expr, Expr] = {
    alpha match {
      case pap : PAp => throw Typeerror("progStepLstepfMap: " + xpp(pap) + " not supported as a program.")
      case e : Expr => throw Typeerror("progStepLstepfMap: Expression " + xpp(e) + " not supported as a program.")
      case Comp(_ : Await, s2) =>
        progStepLstepfMap(s2, label, nextCompLabel, action, expandLS, substIgnore)
      case Comp(s1, s2) =>
        progStepLstepfMap(s1, label, progNextLabels(s2).head, action, expandLS, substIgnore)
      case Parasg1(asgl) =>
        // Only assignments to non-global variables update ls; global ones are handled in
        // progStepGstepfMap, so the two maps split the assignments between them.
        Map(action -> stateXovUpdate(asgl.filterNot(asg => gstatevars.contains(asg.vari)).map(asg => (asg.vari, asg.term.toExpr)), ls, expandLS, true, substIgnore))
      case Skip | Abort | _ : If0 | _ : While =>
        Map(action -> (if(expandLS) mklsAp(lstatevars) else ls))
      case Let(vdecls, _, _) =>
        Map(action -> stateXovUpdate(vdecls.map(vdecl => (vdecl.vari, vdecl.term.toExpr)), ls, expandLS, true, substIgnore))
      case Itllet(vdecls, prog : Prog, _, _) =>
        // The let bindings are substituted into every resulting local state.
        progStepLstepfMap(prog, label, nextCompLabel, action, expandLS, substIgnore) transform ((lab, v) =>
          substUpdatedLS(v, vdecls.map(vdecl => (vdecl.vari, vdecl.term.toExpr)), expandLS, true))
      case itlif : Itlif0 =>
        val bxp0 = itlif.bxp
        // Only expression tests are supported; the cast below relies on this check.
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1lstepf = progStepLstepfMap(itlif.prog1, label, nextCompLabel, action, expandLS, substIgnore)
          // A missing else branch behaves like Skip.
          val prog2lstepf = progStepLstepfMap(itlif.optprog2.getOrElse(Skip), label, nextCompLabel, action, expandLS, substIgnore)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1lstepf, prog2lstepf, ls)
        } else
          throw Typeerror("progStepLstepfMap: " + xpp(bxp0) + " not supported as a test.")
      case Choose(choosevl, _, _, _) =>
        // the chosen variables are replaced by fresh copies
        Map(chooseActionExpr(label, choosevl) -> stateXovUpdate(choosevl.zip(mkExVars(choosevl)), ls, expandLS, false, substIgnore), tau -> ls)
      case Itlchoose(choosevl, bxp, prog1 : Prog, prog3 : Prog, _, _) =>
        val prog1lstepf = progStepLstepfMap(prog1, label, nextCompLabel, action, expandLS, substIgnore)
        val prog2lstepf = progStepLstepfMap(prog3, label, nextCompLabel, action, expandLS, substIgnore)
        // The generic action a of the else branch becomes tau.
        val prog2map = (prog2lstepf.toList.map({case (act, lstepf) => if(act eql_mod_ac a) (tau, lstepf) else (act, lstepf) })).toMap // choose is translated to tau
        val prog1vals = prog1lstepf transform ((prog, lstepf) => (substUpdatedLS(lstepf, choosevl.zip(mkExVars(choosevl)), expandLS, false)))
        // Only the first entry of the then-branch map is used for the choose action, and it
        // replaces any entry already under that key.
        prog2map + ((chooseActionExpr(label, choosevl) -> prog1vals.toList.head._2))
      case _ : Por =>
        Map(action -> (if(expandLS) mklsAp(lstatevars) else ls))
      case Itlpor(s1, s2, _, _) =>
        val prog1lstepf = progStepLstepfMap(s1, label, nextCompLabel, action, expandLS, substIgnore)
        val prog2lstepf = progStepLstepfMap(s2, label, nextCompLabel, action, expandLS, substIgnore)
        mkIteIfRequiredMap(orActionBxp(label), prog1lstepf, prog2lstepf, if(expandLS) mklsAp(lstatevars) else ls)
      case Itlwhile(bxp0, prog : Prog, _, _) =>
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1lstepf = progStepLstepfMap(prog, label, nextCompLabel, action, expandLS, substIgnore)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1lstepf, Map(a -> (if(expandLS) mklsAp(lstatevars) else ls)), if(expandLS) mklsAp(lstatevars) else ls)
        } else
          throw Typeerror("progStepLstepfMap: " + xpp(bxp0) + " not supported as a test.")
      case Atomic(_, p, _, _) if simpleProgp(p) =>
        progStepLstepfMap(p, label, nextCompLabel, action, expandLS, substIgnore)
      case Atomic(_, prog, _, _) =>
        val atomicVars = prog.vars
        val atomicAsgv = prog.asgv
        // Each assigned non-global variable is set to the variable of the same name with suffix 0,
        // e.g. x becomes x0.
        Map(atomicActionExpr(label, atomicVars, atomicAsgv) -> stateXovUpdate(atomicAsgv.filterNot(v => gstatevars.contains(v)).map(v => (v, OpXovConstrs.mkxov(Symbol(v.xovsym.name + "0")))), ls, expandLS, false, substIgnore))
      case call : Call =>
        val apl = call.apl
        val varp = apl.avarparams.flatMap(avp => avp.vars).distinct
        val outp = apl.aoutparams.flatMap(aop => aop.vars).distinct
        // Pairs are positional: varp [x, y] and outp [z] give [(x, x'), (y, y'), (z, z')], where
        // the primed names stand for the mkExVars results.
        val stateZip = (varp:::outp).zip(mkExVars(varp):::mkExVars(outp))
        callActionExpr(label, apl)
        Map(callActionExpr(label, apl) -> stateXovUpdate(stateZip.filterNot(vvl => gstatevars.contains(vvl._1)), ls, expandLS, false, substIgnore))
    }
  }
  
  /**
   * Maps each action the step can perform to the global state after the step.
   */
  def progStepGstepfMap(alpha : PExpr, label : String, nextCompLabel : String, action : Expr, expandLS : Boolean, noSubst : List[Xov]) : Map[Expr, Expr] = {
    alpha match {
      case pap : PAp => throw Typeerror("progStepGstepfMap: " + xpp(pap) + " not supported as a program.")
      case e : Expr => throw Typeerror("progStepGstepfMap: Expression " + xpp(e) + " not supported as a program.")
      case Comp(_ : Await, s2) =>
        progStepGstepfMap(s2, label, nextCompLabel, action, expandLS, noSubst)
      case Comp(s1, s2) =>
        progStepGstepfMap(s1, label, progNextLabels(s2).head, action, expandLS, noSubst)
      case Parasg1(asgl) =>
        // With expansion, local state variables are kept out of the substitution as well.
        val realNoSubst = if(expandLS) lstatevars:::noSubst else noSubst
        Map(action -> stateXovUpdate(asgl.filter(asg => gstatevars.contains(asg.vari)).map(asg => (asg.vari, asg.term.toExpr)), gs, false, true, realNoSubst))
      case Skip | Abort | _ : If0 | _ : While =>
        Map(action -> gs)
      case Let(vdecls, _, _) =>
        // A let binds only local values, so the global state is unchanged.
        Map(action -> gs)
      case Itllet(vdecls, prog, _, _) =>
        progStepGstepfMap(prog, label, nextCompLabel, action, expandLS, noSubst) transform ((lab, v) =>
          substUpdatedLS(v, vdecls.map(vdecl => (vdecl.vari, vdecl.term.toExpr)), false, true))
      case itlif : Itlif0 =>
        val bxp0 = itlif.bxp
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1gstepf = progStepGstepfMap(itlif.prog1, label, nextCompLabel, action, expandLS, noSubst)
          val prog2gstepf = progStepGstepfMap(itlif.optprog2.getOrElse(Skip), label, nextCompLabel, action, expandLS, noSubst)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1gstepf, prog2gstepf, gs)
        } else
          throw Typeerror("progStepGstepfMap: " + xpp(bxp0) + " not supported as a test.")
      case _ : Choose =>
        // Choose never changes the global state, whatever the action.
        Map(a -> gs)
      case Itlchoose(choosevl, bxp, prog, prog2, _, _) =>
        val prog1gstepf = progStepGstepfMap(prog, label, nextCompLabel, action, expandLS, noSubst)
        val prog2gstepf = progStepGstepfMap(prog2, label, nextCompLabel, action, expandLS, noSubst)
        val prog2map = (prog2gstepf.toList.map({case (act, gstepf) => if(act eql_mod_ac a) (tau, gstepf) else (act, gstepf) })).toMap // choose is translated to tau
        val prog1vals = prog1gstepf transform ((prog, gstepf) => (substUpdatedLS(gstepf, choosevl.zip(mkExVars(choosevl)), false, false)))
        prog2map + ((chooseActionExpr(label, choosevl) -> prog1vals.toList.head._2))
      case _ : Por =>
        Map(action -> gs)
      case Itlpor(prog1, prog2, _, _) =>
        val prog1gstepf = progStepGstepfMap(prog1, label, nextCompLabel, action, expandLS, noSubst)
        val prog2gstepf = progStepGstepfMap(prog2, label, nextCompLabel, action, expandLS, noSubst)
        mkIteIfRequiredMap(orActionBxp(label), prog1gstepf, prog2gstepf, gs)
      case Itlwhile(bxp0, prog, _, _) =>
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1gstepf = progStepGstepfMap(prog, label, nextCompLabel, action, expandLS, noSubst)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1gstepf, Map(a -> gs), gs)
        } else
          throw Typeerror("progStepGstepfMap: " + xpp(bxp0) + " not supported as a test.")
      case Atomic(_, p, _, _) if simpleProgp(p) =>
        progStepGstepfMap(p, label, nextCompLabel, action, expandLS, noSubst)
      case Atomic(_, prog, _, _) =>
        val atomicVars = prog.vars
        val atomicAsgv = prog.asgv
        // Assigned global variables get the suffix-0 variable, e.g. g becomes g0; local ones are
        // left to progStepLstepfMap.
        Map(atomicActionExpr(label, atomicVars, atomicAsgv) -> stateXovUpdate(atomicAsgv.filter(v => gstatevars.contains(v)).map(v => (v, OpXovConstrs.mkxov(Symbol(v.xovsym.name + "0")))), gs, false, false, noSubst))
      case call : Call =>
        val apl = call.apl
        val varp = apl.avarparams.flatMap(avp => avp.vars).distinct
        val outp = apl.aoutparams.flatMap(aop => aop.vars).distinct
        val stateZip = (varp:::outp).zip(mkExVars(varp):::mkExVars(outp))
        Map(callActionExpr(label, apl) -> stateXovUpdate(stateZip.filter(vvl => gstatevars.contains(vvl._1)), gs, false, false, noSubst))
      // The remaining program forms cannot occur as a single step and are rejected.
      case _ : AnyPar | _ : Await | _ : Bcall | _ : Call | _ : Exprprog | _ : Forall | _ : IntPar | Pblocked | _ : Throw0 | _ : TryCatch | _ : Pstar =>
        throw Typeerror("Illegal program in progStepGstepfMap")
      case _ : IntPar | _ : Bcall | _ : Labeled3 | _ : Precall | _ : ReturnAsg | _ : When | _ : Loop =>
        throw Typeerror("Illegal program in progStepGstepfMap")
      case _ : Annotated | _ : ReturnProg | _ : MatchProg =>
        throw Typeerror("Illegal program in progStepGstepfMap")
    }
  }
  
}
