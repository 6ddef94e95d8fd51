/*
 * Walks a program tree in two ways. One collects every procedure reachable through calls. The
 * other decides whether a statement is flat, meaning it has no parallel or forall statement and no
 * recursive call chain. Both recurse into nested statements, non-expression conditions and terms,
 * and into the bodies of called procedures, which they look up in apdl by reference equality. Any
 * statement kind not listed in their matches raises a MatchError.
 */
package kiv.expr

import kiv.prog.{Procdecl, Proc, Prog, Await, Bcall, Call, Throw0, Parasg1, Forall, Pstar, AnyWhile, Loop, AnyPar}
import kiv.prog.{AnyIf, Comp, AnyPor, IntPar, AnyLet, When, Atomic, AnyChoose, TryCatch, MatchProg, Exprprog, Precall}
import kiv.prog.{Annotated, Labeled3, ReturnAsg, ReturnProg}
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive.find
import kiv.prog.{Skip, Abort, Pblocked}

trait TestsFctProg { self : Prog =>

  /**
   * Threads an accumulator of procedures through the tree and returns it extended. For example,
   * with Comp(call p, call q) where p's body calls q, starting from Nil the result is q :: p ::
   * Nil, because the second call finds q already present.
   */
  def rec_called(doneprocs : List[Proc], apdl : List[Procdecl], failonloop : Boolean) : List[Proc] = this match {
    // This case must come first so that, when failonloop holds, loops and parallel statements
    // throw before the later cases can handle them. When it is false, AnyPar falls through to the
    // Comp case.
    case _: Forall | Pstar(_) | AnyWhile(_,_) | _: Loop | AnyPar(_, _) if failonloop => throw fail
    case Skip | Abort | Pblocked | Await(_) | _: Throw0 => doneprocs
    case _: Parasg1 => assignlist1.filter(asg => asg.asgp && !asg.term.exprp).foldLeft (doneprocs) ((dprocs, asg) => asg.term.rec_called(dprocs, apdl, failonloop))
    case Call(_,_) | Bcall(_,_,_) =>{
      // Procedures called inside non-expression value arguments are collected before the callee
      // itself.
      val aplprocs = apl.avalueparams.filter(x => !x.exprp).foldLeft (doneprocs) ((dprocs, aval) => aval.rec_called(dprocs, apdl, failonloop))
      // The proc is prepended before its body is searched, so a recursive procedure stops here on
      // its second visit. The recursive result and the plain proc :: aplprocs list are passed to
      // orl together.
      if (aplprocs contains proc) aplprocs
      else orl(find((x : Procdecl) => x.proc eq proc, apdl).prog.rec_called(proc :: aplprocs, apdl, failonloop), proc :: aplprocs)}
    case AnyIf(_, _, _) =>{
      val doneprocs0 = if (!bxp.exprp) bxp.rec_called(doneprocs, apdl, failonloop) else doneprocs
      val doneprocs1 = prog1.rec_called(doneprocs0, apdl, failonloop)
      prog2.rec_called(doneprocs1, apdl, failonloop)}
    case Comp(_, _) | AnyPor(_, _) | _: IntPar | AnyPar(_, _) => {
      val doneprocs1 = prog1.rec_called(doneprocs, apdl, failonloop)
      prog2.rec_called(doneprocs1, apdl, failonloop)}
    case AnyLet(_, _) => {
      val vdlprocs = vdl.filter(vd => vd.vardeclp && !vd.term.exprp).foldLeft (doneprocs) ((dprocs, vd) => vd.term.rec_called(dprocs, apdl, failonloop))
      prog.rec_called(vdlprocs, apdl, failonloop)}
    case Pstar(_) | _: When | _: Forall | _: Loop | _: Atomic=> prog.rec_called(doneprocs, apdl, failonloop)
    case _: AnyChoose =>{
      val doneprocs1 = prog.rec_called(doneprocs, apdl, failonloop)
      prog2.rec_called(doneprocs1, apdl, failonloop)}
    case AnyWhile(_, _) =>{
      val doneprocs0 = if (!bxp.exprp) bxp.rec_called(doneprocs, apdl, failonloop) else doneprocs
      prog.rec_called(doneprocs0, apdl, failonloop)}
    case TryCatch(prog, handlers) => {
      val doneprocs0 = prog.rec_called(doneprocs, apdl, failonloop)
      handlers.foldLeft (doneprocs0) ((dprocs, handler) => handler.prog.rec_called(dprocs, apdl, failonloop))
    }
    case MatchProg(_, cases) => cases.foldLeft (doneprocs) ((dprocs, prog) =>
      prog.prog.rec_called(dprocs, apdl, failonloop))
    case Exprprog(_) => doneprocs
    case Precall(_, _) => ???
    case _: Annotated | _: Labeled3 => optProg match {
      case Some(prog) => prog.rec_called(doneprocs, apdl, failonloop)
      case None => doneprocs
    }
    case ReturnAsg(_, body) => body.rec_called(doneprocs, apdl, failonloop)
    // The guard lets only a non-expression return value be searched. Every other ReturnProg falls
    // to the next case and adds nothing.
    case ReturnProg(_, Some(prog)) if !prog.exprp => prog.rec_called(doneprocs, apdl, failonloop)
    case ReturnProg(_, _) => doneprocs

  }

  /**
   * alreadycalled holds the procedures on the current call path, not every procedure visited. So
   * two sibling calls to the same procedure are still flat, but a procedure reached again through
   * its own body is not.
   */
  def is_flat_stm(alreadycalled : List[Proc], apdl : List[Procdecl]) : Boolean =  this match {
    case Skip | Abort | Pblocked | _: Throw0 |  Await(_) => true
    // Parallel and forall statements are never flat, whatever they contain. While and counted
    // loops are flat if their bodies are.
    case AnyPar(_, _) | _: Forall => false
    case _: Parasg1 => assignlist1.filter(asg => asg.asgp && !asg.term.exprp).forall(_.term.is_flat_stm(alreadycalled, apdl))
    case Call(_,_) | Bcall(_,_,_) =>
      // A call is flat only if its arguments are flat, its procedure is not already on the call
      // path, and a declaration for it exists in apdl whose body is flat. If no declaration is
      // found, the result is false.
      apl.avalueparams.filter(x => !x.exprp).forall(_.is_flat_stm(alreadycalled, apdl)) &&
        !(alreadycalled contains proc) &&
        apdl.exists((pd : Procdecl) => (pd.proc eq proc) && pd.prog.is_flat_stm(proc :: alreadycalled, apdl))
    case AnyIf(_, _, _) => (bxp.exprp || bxp.is_flat_stm(alreadycalled, apdl)) && prog1.is_flat_stm(alreadycalled, apdl) && prog2.is_flat_stm(alreadycalled, apdl)
    case Comp(_, _) | AnyPor(_, _) | _: IntPar => prog1.is_flat_stm(alreadycalled, apdl) && prog2.is_flat_stm(alreadycalled, apdl)
    case _: When | Pstar(_) | _: Loop | _: Atomic => prog.is_flat_stm(alreadycalled, apdl)
    case AnyLet(_, _) => vdl.filter(vd => vd.vardeclp && !vd.term.exprp).forall(_.term.is_flat_stm(alreadycalled, apdl)) && prog.is_flat_stm(alreadycalled, apdl)
    case _: AnyChoose => prog.is_flat_stm(alreadycalled, apdl) && prog2.is_flat_stm(alreadycalled, apdl)
    case AnyWhile(_, _) => (bxp.exprp || bxp.is_flat_stm(alreadycalled, apdl)) && prog.is_flat_stm(alreadycalled, apdl)
    case TryCatch(prog, handlers) => prog.is_flat_stm(alreadycalled, apdl) &&
      handlers.forall(x => x.prog.is_flat_stm(alreadycalled, apdl))
    case MatchProg(_, cases) => cases.forall(x => x.prog.is_flat_stm(alreadycalled, apdl))
    case Exprprog(_) => true
    case Precall(_, _) => ???
    case ReturnProg(_, Some(pex)) if !pex.exprp =>
      pex.is_flat_stm(alreadycalled, apdl)
    case _: Annotated | _: Labeled3 => optProg match {
      case Some(prog) => prog.is_flat_stm(alreadycalled, apdl)
      case None => true
    }
    case ReturnAsg(_, body) => body.is_flat_stm(alreadycalled, apdl)
    case ReturnProg(_, _) =>
      true
  }
  
  /**
   * Searches pdll by reference equality for a declaration of this call's proc and returns false on
   * an empty list.
   */
  def call_is_in_pdl_h(pdll:List[Procdecl]):Boolean=
    if (pdll.isEmpty) false
    else if (pdll.head.proc eq proc) true
    else call_is_in_pdl_h(pdll.tail)

}
