/*
 * Strips annotations from a program tree by recursing through each program form and rebuilding a
 * node only when a child changed, otherwise returning the node itself. Shared settings from
 * RemoveAnnotations, read through value, steer the result: keptSpecLemmaName chooses which
 * assertions filterAssertions keeps (none when unset), keepLabels decides whether labels survive,
 * and calledProc is compared with each label's procedure. Compounds are flattened first, so a
 * dropped annotation or label splices its inner program into the sequence.
 */
package kiv.prog

import kiv.expr._
import kiv.util._
import RemoveAnnotations._

trait RemoveAnnotationsProg {self: Prog =>
  
  /**
   * Always returns proc unchanged; it only prints a warning when a calledProc is set and differs
   * from proc.
   */
  private def checkProc(proc: Proc): Proc = {
    if (Some(proc) == calledProc.value) proc
    else {
      if (calledProc.value.nonEmpty)
        System.err.println("Internal error: Different procs in remove_annotations.")
      proc
    }
  }
  
  def rmAnnotations: PExpr = self match {
    // These forms have no subprogram or annotated term, so they come back as they are.
    case Skip | Abort | Pblocked | _: Await | _: Throw0  => this
    case _:Parasg1 =>
      // Only real assignments carry a term to clean; other entries are kept as they are.
      val sasgl = assignlist1.map(asg => if (asg.asgp) Asg(asg.vari, asg.term.rmAnnotations) else asg)
      if (sasgl eq assignlist1) this
      else Parasg1(sasgl)
    case _:Comp =>
      val stmts = flatten_comp
      // annotations and labels that keep nothing are dropped, their programs are spliced in
      val rmStmts = stmts.flatMap(st => st match {
        // With no kept spec and lemma every assertion is dropped; if none remain and no label must
        // be kept, the step becomes its cleaned inner program, or vanishes when there is none.
        case ann@Annotated(olbl, act, assertionlist, optprog) =>
          val rmassertions = keptSpecLemmaName.value match {
            case None => Nil
            case Some((specName, lemmaName)) => filterAssertions(assertionlist, specName, lemmaName)
          }
          val soptprog = optprog.map(_.rmAnnotations)
          if (rmassertions.isEmpty && (olbl.isEmpty || !keepLabels.value)) soptprog
          else if (optprog == soptprog && assertionlist == rmassertions) Some(ann)
          else Some(Annotated(olbl, act, rmassertions, soptprog))
        case lab@Labeled3(label, proc, optact, sub, optprog) =>
          val soptprog = optprog.map(_.rmAnnotations)
          val sproc = checkProc(proc)
          // Without kept labels the labeled step is replaced by its cleaned program, or vanishes
          // when it has none.
          if (!keepLabels.value) soptprog
          else if (optprog.eq(soptprog) && sproc.eq(proc)) Some(lab)
          else Some(Labeled3(label, sproc, optact, sub, soptprog))
        case x => Some(x.rmAnnotations)
      })
      // rmStmts is non-empty here, so mk_comp can rebuild the sequence; its result is cast back to
      // Prog.
      if (rmStmts.nonEmpty) ProgFct.mk_comp(rmStmts).asInstanceOf[Prog]
      else {
        System.err.println("rmAnnotations found a Compound with nothing but Annotateds and Labeleds.")
        // Example: Comp(Annotated(None, _, asserts, None), Labeled3(_, _, _, _, None)) with
        // keepLabels off and no kept lemma loses both steps, and the unlabeled Annotated head
        // gives Skip.
        stmts.head match {
          case l: Labeled3 => l.rmAnnotations
          case Annotated(Some(lbl), _, _, _) => Annotated(Some(lbl), None, Nil, None)
          case _ => Skip
        }
      }
    case Labeled3(labels, proc, optact, sub, optProg) =>
      val soptprog = optProg.map(_.rmAnnotations)
      // A label is dropped only when it wraps a program to return; a bare label node stays.
      if (!keepLabels.value && soptprog.isDefined) soptprog.get
      else {
        val sproc = checkProc(proc)
        if (optProg.eq(soptprog) && sproc.eq(proc)) this
        else Labeled3(labels, sproc, optact, sub, soptprog)
      }
    case Annotated(olbl, act, assertionlist, optProg) =>
      if (olbl.nonEmpty) System.err.println("rmAnnotations found an Annotated program with label.")
      val rmassertions = keptSpecLemmaName.value match {
        case None => Nil
        case Some((specName, lemmaName)) => filterAssertions(assertionlist, specName, lemmaName)
      }
      val soptprog = optProg.map(_.rmAnnotations)
      // The annotation is replaced by its program only when one exists; otherwise a node with the
      // filtered assertions remains.
      if (rmassertions.isEmpty && soptprog.nonEmpty && (olbl.isEmpty || !keepLabels.value)) soptprog.get
      else if (optProg == soptprog && assertionlist == rmassertions) this
      else Annotated(olbl, act, rmassertions, soptprog)
    case ai: AnyIf =>
      val sbxp = ai.bxp.rmAnnotations
      val sprog1 = ai.prog1.rmAnnotations
      val soptprog2 = ai.optprog2.map(_.rmAnnotations)
      // The rebuild goes through ai's own AnyIf, so the concrete kind of conditional is kept.
      ai.AnyIf(sbxp, sprog1, soptprog2)
    case TryCatch(prog, hands) =>
      val sprog = prog.rmAnnotations
      val hanr = hands map {
        case OpHandler(op, prog) => OpHandler(op, prog.rmAnnotations)
        case DefaultHandler(prog) => DefaultHandler(prog.rmAnnotations)
      }
      // Handlers are compared with ==, since the map always builds a new list.
      if (sprog.eq(prog) && hands == hanr) this
      else TryCatch(sprog, hanr)
    case MatchProg(mvar, mc) =>
      val smatchCases = mc.map(mc => MatchCase(mc.matchPat, mc.prog.rmAnnotations))
      if (mc == smatchCases) this
      else MatchProg(mvar, smatchCases)
    case aw: AnyWhile =>
      val sbxp = aw.bxp.rmAnnotations
      val sprog = aw.prog.rmAnnotations
      aw.AnyWhile(sbxp, sprog)
    case Pstar(prog) =>
      val sprog = prog.rmAnnotations
      if (prog.eq(sprog)) this
      else Pstar(sprog)
    case Loop(prog, opt) =>
      val sprog = prog.rmAnnotations
      if (prog.eq(sprog)) this
      else Loop(sprog, opt)
    case p:Call =>
      val savar = p.apl.avalueparams.map(_.rmAnnotations)
      // Only value parameters are terms that can hold annotations; var and out parameters are
      // passed on unchanged.
      if (savar.eq(p.apl.avalueparams)) p
      else Call(p.proc, Apl(savar, p.apl.avarparams, p.apl.aoutparams))
    case b:Bcall =>
      val savar = b.apl.avalueparams.map(_.rmAnnotations)
      if (savar.eq(b.apl.avalueparams)) b
      else Bcall(b.proc, Apl(savar, b.apl.avarparams, b.apl.aoutparams), b.cxp)
    case let: AnyLet =>
      val svdl = let.vdl.map(vd => if (vd.vardeclp) Vardecl(vd.vari, vd.term.rmAnnotations) else vd)
      val sprog = let.prog.rmAnnotations
      let.AnyLet(svdl, sprog)
    case choose: AnyChoose =>
      // The subprograms come from self's prog and prog2 accessors, not from fields of choose.
      val sprog = prog.rmAnnotations
      val sprog2 = prog2.rmAnnotations
      choose.AnyChoose(choose.choosevl, choose.simplebxp, sprog, sprog2)
    case Forall(fvl, fbxp, prog, optfair) =>
      val sprog = prog.rmAnnotations
      if (prog.eq(sprog)) this
      else Forall(fvl, fbxp, sprog, optfair)
    case IntPar(lbl1, prog1, lbl2, prog2, fair, pre) =>
      val sprog1 = prog1.rmAnnotations
      val sprog2 = prog2.rmAnnotations
      if (prog1.eq(sprog1) && prog2.eq(sprog2)) this
      else IntPar(lbl1, sprog1, lbl2, sprog2, fair, pre)
    case par: AnyPar =>
      val sprog1 = par.prog1.rmAnnotations
      val sprog2 = par.prog2.rmAnnotations
      par.AnyPar(sprog1, sprog2)
    case por: AnyPor =>
      val sprog1 = por.prog1.rmAnnotations
      val sprog2 = por.prog2.rmAnnotations
      por.AnyPor(sprog1, sprog2)
    case Atomic(atype, fbxp, prog) =>
      val sprog = prog.rmAnnotations
      if (prog.eq(sprog)) this
      else Atomic(atype, fbxp, sprog)
    case _: Exprprog => this
    case When(prog) =>
      val sprog = prog.rmAnnotations
      if (prog.eq(sprog)) this
      else When(sprog)
    // Precalls are rejected with a Typeerror instead of being cleaned.
    case _: Precall => throw Typeerror(List("Internal error: rmAnnotations undefined for Precalls."))
    case ReturnProg(lbl,ret) =>
      val sretexpr = ret.map(_.rmAnnotations)
      if (sretexpr.eq(ret)) this
      else ReturnProg(lbl,sretexpr)
    case ReturnAsg(opt,body) =>
      val sbody = body.rmAnnotations
      if (body.eq(sbody)) this
      else ReturnAsg(opt,sbody)
  }
  

}
