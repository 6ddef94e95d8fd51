package kiv.dataasm

import kiv.expr.{PExpr, Xov}
import kiv.printer.Prettyprint.xformat
import kiv.prog._
import kiv.util.Typeerror

/**
 * The ghost code of a data ASM: its ghost state, thread id, the ghost state of its submachines,
 * its declarations and those of its submachines and subspecifications; the check that ghost code
 * does not influence the other code, and the declarations without their ghost code.
 */
class Ghostcode(val ghoststatevars: List[Xov], val threadid: Option[Xov], val subghoststate: List[Xov],
                val decls: List[Opdeclaration0], val asmdecls: List[Opdeclaration0], val specdecls: List[Anydeclaration]) {

  /** The ghost variables; the thread id is read by ordinary code too. */
  private val ghost: List[Xov] = (ghoststatevars ++ subghoststate).distinct.filterNot(threadid.contains)

  private def readsGhost(e: PExpr): Boolean = e.free.exists(ghost.contains)
  private def ghostonly(xs: List[Xov]): Boolean = xs.forall(ghost.contains)

  /** The direct subprograms of a program. */
  private def subprogs(p: PExpr): List[PExpr] = p match {
    case Annotated(_, _, _, optprog) => optprog.toList
    case Labeled3(_, _, _, _, optprog) => optprog.toList
    case Comp(p1, p2) => List(p1, p2)
    case pif: AnyIf => pif.prog1 :: pif.optprog2.toList
    case plet: AnyLet => List(plet.prog)
    case pchoose: AnyChoose => List(pchoose.prog, pchoose.prog2)
    case por: AnyPor => List(por.prog1, por.prog2)
    case pwhile: AnyWhile => List(pwhile.prog)
    case pub: UnaryProg => List(pub.prog)
    case Loop(prog, _) => List(prog)
    case Atomic(_, _, prog) => List(prog)
    case Forall(_, _, prog, _) => List(prog)
    case tc: TryCatch => tc.prog :: tc.handlers.map { case OpHandler(_, hp) => hp case DefaultHandler(hp) => hp }
    case mp: MatchProg => mp.matchCases.map(_.prog)
    case ReturnAsg(_, body) => List(body)
    case _ => Nil
  }

  /** The ghost state is used only in ghost code: no other variable depends on it, directly or by a test. */
  def checkGhostcodeOpdeclarations(decls: List[Opdeclaration0]): Unit = if (ghost.nonEmpty) {
    def check(declname: String, p: PExpr): Unit = {
      def fail(what: String) = throw Typeerror(xformat("Ghost state influences non-ghost code in operation ~A: ~A", declname, what))
      p match {
        case Parasg1(asgs) =>
          for (asg <- asgs) asg match {
            case Asg(x, t) if !ghost.contains(x) && readsGhost(t) => fail(xformat("~A := ~A", x, t))
            case Casg(x, t) if !ghost.contains(x) && readsGhost(t) => fail(xformat("~A :=c ~A", x, t))
            case _ =>
          }
        case pif: AnyIf if readsGhost(pif.bxp) && !ghostonly(pif.asgvars) => fail(xformat("the test ~A", pif.bxp))
        case pwhile: AnyWhile if readsGhost(pwhile.bxp) && !ghostonly(pwhile.asgvars) => fail(xformat("the test ~A", pwhile.bxp))
        case Call(proc, apl) if apl.avalueparams.exists(readsGhost) && !ghostonly((apl.avarparams ++ apl.aoutparams).flatMap(_.free)) =>
          fail(xformat("the call of ~A", proc.procsym))
        case _ =>
      }
      subprogs(p).foreach(check(declname, _))
    }
    decls.foreach(decl => check(decl.declname, decl.declprocdecl.prog))
  }

  /**
   * For each declaration its procedure and the declaration without its ghost code: assignments
   * to ghost variables, tests of ghost state and calls that change only ghost state are
   * dropped, and the ghost parameters of the procedures (see RMGhost). The ghost-free procedure
   * is named "_" and the name of the procedure, its declaration "_" and the name of the
   * declaration; calls of operations become calls of their ghost-free copies.
   */
  def makeGhostfreeOperationDeclarations(decls: List[Opdeclaration0]): List[(Proc, Opdeclaration0)] = {
    val rmtypes = decls.map(decl => (decl.declprocdecl.proc, RMGhost.calculateRmGhostProcType(decl.declprocdecl, ghost))).toMap
    def ghostfreeProc(proc: Proc): Proc = rmtypes(proc) match {
      case GhostRemovableProc(np, _, _) => np
      case _ => Proc(Symbol("_" + proc.procsym.name), proc.proctype, proc.determp)
    }
    def rmprog(p: PExpr): PExpr = p match {
      case Parasg1(asgs) =>
        asgs.filterNot(asg => ghost.contains(asg.vari)) match {
          case Nil => Skip
          case rest => Parasg1(rest)
        }
      case pif: AnyIf if readsGhost(pif.bxp) => Skip
      case pwhile: AnyWhile if readsGhost(pwhile.bxp) => Skip
      case Call(proc, apl) =>
        rmtypes.get(proc) match {
          case Some(GhostRemovableProc(nproc, fpl, nfpl)) =>
            def keep[A](formal: List[Xov], actual: List[A], nformal: List[Xov]) =
              formal.zip(actual).filter { case (x, _) => nformal.contains(x) }.map(_._2)
            Call(nproc, Apl(keep(fpl.fvalueparams, apl.avalueparams, nfpl.fvalueparams),
              keep(fpl.fvarparams, apl.avarparams, nfpl.fvarparams), keep(fpl.foutparams, apl.aoutparams, nfpl.foutparams)))
          case Some(_) => Call(ghostfreeProc(proc), apl)
          case None =>
            // a procedure of a submachine or subspecification that changes ghost variables only
            val refs = (apl.avarparams ++ apl.aoutparams).flatMap(_.free)
            if (refs.nonEmpty && ghostonly(refs)) Skip else p
        }
      case Comp(p1, p2) => (rmprog(p1), rmprog(p2)) match {
        case (Skip, q2) => q2
        case (q1, Skip) => q1
        case (q1, q2) => Comp(q1, q2)
      }
      case pif: AnyIf => pif.AnyIf_noeqcheck(pif.bxp, rmprog(pif.prog1), pif.optprog2.map(rmprog))
      case plet: AnyLet => plet.AnyLet_noeqcheck(plet.vdl, rmprog(plet.prog))
      case pchoose: AnyChoose => pchoose.AnyChoose_noeqcheck(pchoose.choosevl, pchoose.simplebxp, rmprog(pchoose.prog), rmprog(pchoose.prog2))
      case por: AnyPor => por.AnyPor_noeqcheck(rmprog(por.prog1), rmprog(por.prog2))
      case pwhile: AnyWhile => pwhile.AnyWhile_noeqcheck(pwhile.bxp, rmprog(pwhile.prog))
      case pub: UnaryProg => pub.UnaryProg_noeqcheck(rmprog(pub.prog))
      case Atomic(mover, bxp, prog) => Atomic(mover, bxp, rmprog(prog))
      case Annotated(optlabel, optaction, assertions, optprog) => Annotated(optlabel, optaction, assertions, optprog.map(rmprog))
      case Labeled3(a1, a2, a3, a4, optprog) => Labeled3(a1, a2, a3, a4, optprog.map(rmprog))
      case Loop(prog, cnt) => Loop(rmprog(prog), cnt)
      case Forall(vl, bxp, prog, rest) => Forall(vl, bxp, rmprog(prog), rest)
      case tc: TryCatch => tc.copy(prog = rmprog(tc.prog), handlers = tc.handlers.map {
        case OpHandler(op, hp) => OpHandler(op, rmprog(hp))
        case DefaultHandler(hp) => DefaultHandler(rmprog(hp))
      })
      case mp: MatchProg => mp.copy(matchCases = mp.matchCases.map(mc => mc.copy(prog = rmprog(mc.prog))))
      case ReturnAsg(x, body) => ReturnAsg(x, rmprog(body))
      case _ => p
    }
    for (decl <- decls) yield {
      val Procdecl(proc, fpl, prog) = decl.declprocdecl
      val nfpl = rmtypes(proc) match {
        case GhostRemovableProc(_, _, nf) => nf
        case _ => fpl
      }
      val nproc = ghostfreeProc(proc)
      (proc, decl.copy(declname = "_" + decl.declname, declprocdecl = Procdecl(nproc, nfpl, rmprog(prog)), contract = None))
    }
  }
}
