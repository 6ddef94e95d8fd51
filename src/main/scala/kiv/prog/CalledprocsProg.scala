/*
 * Collects the procedures a program calls by walking its syntax tree recursively and recording
 * each hit in the shared Calledprocs collector. Each public entry point first resets the
 * collector, then runs a walk, then reads the result, so the walk must not be started while
 * another one is still reading the same collector. calledprcs gathers procedures and procedure
 * symbols, while clls gathers the Call nodes themselves.
 */
package kiv.prog

import kiv.util.Typeerror


trait CalledprocsProg {
  self: Prog =>

  /**
   * Returns every Call node reached by clls, one entry per call site.
   */
  def calls: List[Call] = {
    Calledprocs.resetcalls()
    clls()
    Calledprocs.getcalls
  }

  /**
   * The pair holds the procs found at Call and Bcall nodes, and the symbols found at Precall
   * nodes.
   */
  def calledprocs: (List[Proc],List[Symbol]) = {
    Calledprocs.reset()
    calledprcs()
    Calledprocs.getcalled
  }

  /**
   * Only the symbols from Precall nodes are kept; the proc list is discarded.
   */
  def precalled_procsyms: List[Symbol] = {
    val (plist, vlist) = calledprocs
    vlist
  }

  /**
   * Descends into every sub-program and into the guard, assignment and return expressions, which
   * may hold calls too; leaves such as Skip or Await add nothing.
   */
  def calledprcs(): Unit = self match {
    case (_: Comp | _: AnyPor | _: AnyPar | _: IntPar)  => { prog1.calledprcs(); prog2.calledprcs() }
    case _: AnyIf => { bxp.calledprcs(); prog1.calledprcs(); prog2.calledprcs() }
    case TryCatch(prog, handlers) => { prog.calledprcs(); handlers.foreach(_.prog.calledprcs()) }
    case MatchProg(_, mcs) => mcs.foreach(_.prog.calledprcs())
    case Parasg1(asglst) => asglst.foreach(_ match {
      case Asg(_, t) => t.calledprcs()
      case Casg(_, t) => t.calledprcs()
      case Rasg(_) => {}
    })
    case (_: Pstar | _: Loop | _: Forall | _: Atomic | _: When) => prog.calledprcs()
    // Only declarations for which vardeclp holds have a term to search.
    case _: AnyLet => { vdl.foreach(vd => if (vd.vardeclp) vd.term.calledprcs()); prog.calledprcs() }
    case _: AnyWhile => { bxp.calledprcs(); prog.calledprcs() }
    case ann: Annotated => ann.optProg.foreach(_.calledprcs())
    case lab: Labeled3 => lab.optProg.foreach(_.calledprcs())
    // Call and Bcall both record their proc, so a Bcall counts as a called procedure here.
    case (_: Call | _: Bcall) => Calledprocs.addproc(proc)
    case Precall(psym,_) => Calledprocs.addprocsym(psym)
    case _: AnyChoose => { prog.calledprcs(); prog2.calledprcs() }
    case ReturnProg(_, opte) => opte.foreach(_.calledprcs())
    case ReturnAsg(_, p) => p.calledprcs()
    case (Skip | Abort | _: Throw0 | Pblocked | _: Await | _: Exprprog) => {}
  }

  /* Collecting calls is different from collecting called procs because
   * a procedure can be called several times from the same program.
   */
  def clls(): Unit = self match {
    // Follows the same structure as calledprcs, but records whole Call nodes.
    case (_: Comp | _: AnyPor | _: AnyPar | _: IntPar) =>
	 { prog1.clls(); prog2.clls() }
    case _: AnyIf => { bxp.clls(); prog1.clls(); prog2.clls() }
    case TryCatch(prog, handlers) => { prog.clls(); handlers.foreach(_.prog.clls()) }
    case MatchProg(_,mcs) => mcs.foreach(_.prog.clls())
    case Parasg1(asglst) => asglst.foreach(_ match {
      case Asg(_,t) => t.clls()
      case Casg(_,t) => t.clls()
      case Rasg(_) => {}
    })
    case (_: Pstar | _: Loop | _: Forall | _: Atomic | _: When) => prog.clls()
    case _: AnyLet => { vdl.foreach(vd => if (vd.vardeclp) vd.term.clls()); prog.clls() }
    case _: AnyWhile => { bxp.clls(); prog.clls() }
    case ann: Annotated => ann.optProg.foreach(_.clls())
    case lab: Labeled3 => lab.optProg.foreach(_.clls())
    case call : Call => Calledprocs.addcall(call)
    // Bcall and Precall have no Call node to record, so the walk fails with a Typeerror instead of
    // skipping them.
    case Bcall(_,_,_) => throw Typeerror("Illegal Bcall in prog.calls")
    case Precall(_,_) => throw Typeerror("Illegal Precall in prog.calls")
    case _: AnyChoose => { prog.clls(); prog2.clls() }
    case ReturnProg(_, opte) => opte.foreach(_.clls())
    case ReturnAsg(_, p) => p.clls()
    case (Skip | Abort | _: Throw0 | Pblocked | _: Await | _: Exprprog) => {}
  }


}
