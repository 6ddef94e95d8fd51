/*
 * Rewrites a program so that calls to procedures listed in procfplmap go to the mapped procedure
 * and no longer pass actual parameters whose formal parameter at the same position is one of
 * statevars. removeState is mixed into Prog and hands this program to the local remState. remState
 * walks the program tree by pattern matching: compound statements recurse into their subprograms,
 * assignments, Skip, Abort and similar statements are kept, and Precall or Bcall raise a
 * Typeerror. A node is rebuilt only when one of its children comes back as a different object, so
 * untouched subtrees are shared with the input.
 */
package kiv.dataasm

import kiv.expr.{PExpr, Xov}
import kiv.prog.{Abort, Annotated, Apar, Apl, Atomic, Await, Bcall, Call, Choose, Comp, DefaultHandler, Exprprog, Forall, Fpl, If, IntPar, Itlchoose, Itlif, Itllet, Itlpor, Itlwhile, Labeled3, Let, Loop, OpHandler, Parasg1, Pblocked, Por, Precall, Proc, Prog, Pstar, ReturnProg, Rpar, Skip, Spar, Throw0, TryCatch, When, While}
import kiv.util.Typeerror

trait removeStateProg {
  // The self-type lets this be passed to remState as a PExpr and matched against the Prog
  // constructors.
  this: Prog =>

  /**
   * procfplmap maps an old procedure to its replacement and to the formal parameter list used to
   * decide which actuals to drop; it is only read here, never changed. When no call to a mapped
   * procedure occurs, no node is rebuilt.
   */
  def removeState(procfplmap : scala.collection.mutable.HashMap[Proc, (Proc, Fpl)], statevars : List[Xov]) : Prog = {

    def remState(p : PExpr) : Prog = p match {
      // These statements are not searched for calls and are returned unchanged.
      case _: Parasg1 | _: Throw0 | _: Await | _: ReturnProg => p.toProg
      case Comp(prog1, prog2) =>
        val rprog1 = remState(prog1)
        val rprog2 = remState(prog2)
        // Reference equality, not structural equality, decides whether a child changed, so a new
        // node is built only when a recursive call actually produced a new object.
        if ((prog1 eq rprog1) && (prog2 eq rprog2)) p.toProg else Comp(rprog1, rprog2)
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg else IntPar(lbl1, sprog1, lbl2, sprog2, fair, precedence)
      case Spar(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg else Spar(sprog1, sprog2)
      case Apar(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg else Apar(sprog1, sprog2)
      case Rpar(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg else Rpar(sprog1, sprog2)
      case Por(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg else Por(sprog1, sprog2)
      case Itlpor(prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg else Itlpor(sprog1, sprog2)
      // A call whose procedure has no entry in the map is kept unchanged, even if it passes state
      // variables. A mapped call always yields a new Call node, even when nothing is dropped, so
      // every enclosing node is rebuilt as well.
      case Call(proc, Apl(avals, avars, aouts)) =>
        val acteq = procfplmap get proc
        acteq match {
          case None => p.toProg
          // drop the actual parameters whose formal parameter is a state variable
          case Some((p1, fpl)) =>
            // Each actual is checked against the formal at its own position, so with avals (a, a)
            // and formals (x, s) the second a is dropped.
            // Example: avals (a, b), fvalueparams (s, x), statevars containing s: only b is kept.
            // Each formal list must be at least as long as its actual list, or the lookup throws.
            Call(p1, Apl(for ((av, i) <- avals.zipWithIndex if !(statevars contains fpl.fvalueparams(i))) yield av,
                   for ((av, i) <- avars.zipWithIndex if !(statevars contains fpl.fvarparams(i))) yield av,
                   for ((av, i) <- aouts.zipWithIndex if !(statevars contains fpl.foutparams(i))) yield av))
        }
      case _: Exprprog | Skip | Abort | Pblocked => p.toProg
      case If(bxp, prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg
        else
          If(bxp, sprog1, sprog2)
      case Itlif(bxp, prog1, prog2) =>
        val sprog1 = remState(prog1)
        val sprog2 = remState(prog2)
        if ((prog1 eq sprog1) && (prog2 eq sprog2)) p.toProg
        else
          Itlif(bxp, sprog1, sprog2)
      // Each handler is rebuilt only if its own body changed; otherwise the original handler
      // object is reused.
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
        // Unlike the other cases this compares with ==, so the try-catch is kept when the
        // rewritten body and handlers are equal in value to the old ones.
        if ((handlers == shandlers) && (prog == rprog)) p.toProg
        else
          TryCatch(rprog, shandlers)
      case While(bxp, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          While(bxp, sprog)
      case Itlwhile(bxp, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Itlwhile(bxp, sprog)
      case Loop(prog, cxp) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Loop(sprog, cxp)
      // Precall is not accepted here; it ends the whole rewrite with a Typeerror instead of being
      // passed through.
      case _: Precall =>
        throw Typeerror("removeState called with Precall")
      case Choose(choosevl, bxp, prog, prog2) =>
        val sprog = remState(prog)
        val sprog2 = remState(prog2)
        if ((prog eq sprog) && (prog2 eq sprog2)) p.toProg
        else
          Choose(choosevl, bxp, sprog, sprog2)
      case Itlchoose(choosevl, bxp, prog, prog2) =>
        val sprog = remState(prog)
        val sprog2 = remState(prog2)
        if ((prog eq sprog) && (prog2 eq sprog2)) p.toProg
        else
          Itlchoose(choosevl, bxp, sprog, sprog2)
      case Forall(forallvl, bxp, prog, optrgfair) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Forall(forallvl, bxp, sprog, optrgfair)
      case Pstar(prog) =>
        val rprog = remState(prog)
        if (prog eq rprog) p.toProg
        else
          Pstar(rprog)
      case Atomic(movertype, bxp, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Atomic(movertype, bxp, sprog)
      case When(prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          When(sprog)
      // Bcall is rejected the same way, with the message wrapped in a list.
      case _: Bcall => throw Typeerror(List("removeState called with Bcall"))
      case Let(vdl, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Let(vdl, sprog)
      case Itllet(vdl, prog) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Itllet(vdl, sprog)
      // Only the wrapped program is rewritten; label, action and annotation are copied as they
      // are.
      case Annotated(label, optaction, annotation, Some(prog)) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Annotated(label, optaction, annotation, Some(sprog))
      // An annotation without a subprogram holds no call, so it is returned unchanged.
      case Annotated(_, _, _, None) => p.toProg
      // Labeled3 wraps an optional program in the same way, and the label, procedure, action and
      // substitution list stay untouched.
      case Labeled3(label, proc, optaction, substlist, Some(prog)) =>
        val sprog = remState(prog)
        if (prog eq sprog) p.toProg
        else
          Labeled3(label, proc, optaction, substlist, Some(sprog))
      case Labeled3(_, _, _, _, None) => p.toProg
    }

    // The walk starts at the program this method is called on.
    remState(this)
  }
}
