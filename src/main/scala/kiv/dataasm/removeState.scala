package kiv.dataasm

import kiv.expr.{PExpr, Xov}
import kiv.prog.{Abort, Annotated, Apar, Apl, Atomic, Await, Bcall, Call, Choose, Comp, DefaultHandler, Exprprog, Forall, Fpl, If, IntPar, Itlchoose, Itlif, Itllet, Itlpor, Itlwhile, Labeled3, Let, Loop, OpHandler, Parasg1, Pblocked, Por, Precall, Proc, Prog, Pstar, ReturnProg, Rpar, Skip, Spar, Throw0, TryCatch, When, While}
import kiv.util.Typeerror

trait removeStateProg {
  this: Prog =>

  /**
   * Rewrites calls to procedures in procfplmap, dropping actual parameters whose formal at the
   * same position is in statevars. fpl is indexed by the call's own argument positions.
   */
  def removeState(procfplmap : scala.collection.mutable.HashMap[Proc, (Proc, Fpl)], statevars : List[Xov]) : Prog = {

    def remState(p : PExpr) : Prog = p match {
      // These leaves hold no calls, so nothing in them can change.
      case _: Parasg1 | _: Throw0 | _: Await | _: ReturnProg => this
      case Comp(prog1, prog2) =>
        val rprog1 = remState(prog1)
        val rprog2 = remState(prog2)
        // A node is rebuilt only when some child came back as a different object.
        if ((prog1 eq rprog1) && (prog2 eq rprog2)) this else Comp(rprog1, rprog2)
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this else IntPar(lbl1, sprog1, lbl2, sprog2, fair, precedence)
      case Spar(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this else Spar(sprog1, sprog2)
      case Apar(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this else Apar(sprog1, sprog2)
      case Rpar(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this else Rpar(sprog1, sprog2)
      case Por(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this else Por(sprog1, sprog2)
      case Itlpor(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this else Itlpor(sprog1, sprog2)
      case Call(proc, Apl(avals, avars, aouts)) =>
        // Procedures missing from procfplmap keep their call untouched. Mapped ones are called as
        // the paired procedure instead.
        val acteq = procfplmap get proc
        acteq match {
          case None => this
          // drop the actual parameters whose formal parameter is a state variable
          case Some((p1, fpl)) =>
            // indexOf finds the first equal actual, so duplicate actuals all take the first one's
            // formal: with avals (a, a) and formals (x, s), both check x and neither is dropped.
            // Example: avals (a, b), fvalueparams (s, x), statevars containing s: only b is kept.
            // Each formal list must be at least as long as its actual list, or the lookup throws.
            Call(p1, Apl(avals filterNot (av => statevars contains fpl.fvalueparams(avals indexOf av)),
                   avars filterNot (av => statevars contains fpl.fvarparams(avars indexOf av)),
                   aouts filterNot (av => statevars contains fpl.foutparams(aouts indexOf av))))
        }
      case _: Exprprog | Skip | Abort | Pblocked => this
      case If(bxp, prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this
        else
          If(bxp, sprog1, sprog2)
      case Itlif(bxp, prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) this
        else
          Itlif(bxp, sprog1, sprog2)
      case TryCatch(prog, handlers) =>
        val rprog = remState(prog)
        val shandlers = for(ch <- handlers) yield ch match {
          case OpHandler(op, prog) => {val sprog = remState(prog)
                                       if (prog eq sprog) ch
                                       else
                                         OpHandler(op, sprog)
          }
          case DefaultHandler(prog) => {val sprog = remState(prog)
                                        if (prog eq sprog) ch
                                        else
                                          DefaultHandler(sprog)
          }
        }
        // Compares with == rather than eq, so handlers rebuilt equal to the old ones count as
        // unchanged.
        if ((handlers == shandlers) && (prog == rprog)) this
        else
          TryCatch(rprog, shandlers)
      case While(bxp, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          While(bxp, sprog)
      case Itlwhile(bxp, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Itlwhile(bxp, sprog)
      case Loop(prog, cxp) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Loop(sprog, cxp)
      // Precall and Bcall are rejected with a Typeerror, so the input must not contain them.
      case _: Precall =>
        throw Typeerror("removeState called with Precall")
      case Choose(choosevl, bxp, prog, prog2) =>
        val sprog = remState(prog)
        val sprog2 = remState(prog2)
        if ((prog eq sprog) && (prog2 eq sprog2)) this
        else
          Choose(choosevl, bxp, sprog, sprog2)
      case Itlchoose(choosevl, bxp, prog, prog2) =>
        val sprog = remState(prog)
        val sprog2 = remState(prog2)
        if ((prog eq sprog) && (prog2 eq sprog2)) this
        else
          Itlchoose(choosevl, bxp, sprog, sprog2)
      case Forall(forallvl, bxp, prog, optrgfair) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Forall(forallvl, bxp, sprog, optrgfair)
      case Pstar(prog) =>
        val rprog = remState(prog)
        if (prog eq rprog) this
        else
          Pstar(rprog)
      case Atomic(movertype, bxp, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Atomic(movertype, bxp, sprog)
      case When(prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          When(sprog)
      case _: Bcall => throw Typeerror(List("removeState called with Bcall"))
      case Let(vdl, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Let(vdl, sprog)
      case Itllet(vdl, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Itllet(vdl, sprog)
      case Annotated(label, optaction, annotation, Some(prog)) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Annotated(label, optaction, annotation, Some(sprog))
      // Without a body there is nothing to rewrite.
      case Annotated(_, _, _, None) => this
      case Labeled3(label, proc, optaction, substlist, Some(prog)) =>
        val sprog = remState(prog)
        if (prog eq sprog) this
        else
          Labeled3(label, proc, optaction, substlist, Some(sprog))
      // Same for a Labeled3 without a body.
      case Labeled3(_, _, _, _, None) => this
    }

    remState(this)
  }
}
