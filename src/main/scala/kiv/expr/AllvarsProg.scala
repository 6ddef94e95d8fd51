/*
 * Collects every variable of a program by matching on its construct and threading an accumulator
 * list through its parts in a fixed order, mostly condition before branches and first component
 * before second. Declared variables, choose and forall variables, match variables and return
 * targets are adjoined alongside their bodies. Annotations and labels contribute assertion and
 * substitution variables. allvars caches the reversed result, while allvarsSet rebuilds a symbol
 * set on each call.
 */
package kiv.expr

import scala.collection.immutable.List
import scala.collection.mutable
import kiv.prog.{Abort, Annotated, AnyChoose, AnyIf, AnyLet, AnyWhile, Atomic, Await, Bcall, BinaryProg, Call, Exprprog, Forall, IntPar, Labeled3, Loop, MatchProg, Parasg1, Pblocked, Precall, Prog, ReturnAsg, ReturnProg, Skip, Throw0, TryCatch, UnaryProg}
import kiv.util.{Destrfuns, Primitive}
import Primitive.{adjoin_eq, adjoinmap}
import Destrfuns.nreverse

trait AllvarsProg {
  self : Prog =>

  def allvrs(vars : List[Xov]) : List[Xov] = self match {
    case pa: Parasg1 => adjoinmap[kiv.prog.Assign, List[Xov]](_.allvrs(_),pa.assignlist1,vars)
    case bp:BinaryProg => bp.prog2.allvrs(bp.prog1.allvrs(vars))
    case aif:AnyIf => aif.prog2.allvrs(aif.prog1.allvrs(aif.bxp.allvrs(vars)))
    // The protected program is walked first, and its result seeds the walk over the handlers.
    case tc: TryCatch => adjoinmap[kiv.prog.ExceptionHandler, List[Xov]](_.allvrs(_),tc.handlers,tc.prog.allvrs(vars))
    case _: Throw0 => vars
    case MatchProg(mvar,mcases) => adjoinmap[kiv.prog.MatchCase, List[Xov]](_.allvrs(_),mcases,adjoin_eq(mvar,vars))
    case awhile:AnyWhile => awhile.prog.allvrs(awhile.bxp.allvrs(vars))
    case loop: Loop => loop.prog.allvrs(loop.cxp.allvrs(vars))
    case Call(_,apl) => apl.allvrs(vars)
    case Bcall(_,apl,cxp) => apl.allvrs(cxp.allvrs(vars))
    case let: AnyLet => let.prog.allvrs(adjoinmap[kiv.prog.Vdecl, List[Xov]](_.allvrs(_),let.vdl,vars))
    case Skip => vars
    case Abort => vars
    // The chosen variables are adjoined first, then the condition, the main program and the
    // alternative program are walked.
    case choose: AnyChoose => choose.prog2.allvrs(choose.prog.allvrs(choose.simplebxp.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_),choose.choosevl,vars))))
    case forall: Forall => forall.prog.allvrs(forall.simplebxp.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_),forall.forallvl,vars)))
    case Pblocked => vars
    case up: UnaryProg => up.prog.allvrs(vars)
    case par: IntPar =>
      // Labels and branches interleave in the order lbl1, prog1, lbl2, prog2.
      par.prog2.allvrs(par.lbl2.allvrs(par.prog1.allvrs(par.lbl1.allvrs(vars))))
    case aw: Await => aw.simplebxp.allvrs(vars)
    case atomic: Atomic => atomic.prog.allvrs(atomic.simplebxp.allvrs(vars))
    case ep : Exprprog => ep.fma.allvrs(vars)
    case acall : Precall => acall.apl.allvrs(vars)
    // A return without an expression adds nothing.
    case retprog : ReturnProg => if(retprog.returnexpr.nonEmpty) retprog.returnexpr.get.allvrs(vars) else vars
    // The optional result variable is adjoined after the body is walked.
    case asg: ReturnAsg => if(asg.optXov.isDefined) adjoin_eq(asg.optXov.get, asg.body.allvrs(vars)) else asg.body.allvrs(vars)
    case annotated: Annotated =>
      // Assertions are walked before the optional program; with no program, only the assertion
      // variables are returned.
      val assertionvars = adjoinmap[kiv.prog.Assertion, List[Xov]](_.allvrs(_),annotated.assertionlist,vars)
      annotated.optProg match {
        case Some(prog) =>
          prog.allvrs(assertionvars)
        case None =>
          assertionvars
      }
    case labeled: Labeled3 =>
      //also need to consider substitution variables (when maintaining labels)
      val substvars = adjoinmap[Expr, List[Xov]](_.allvrs(_),labeled.substlist.sutermlist, vars)
      labeled.optProg match {
        case Some(prog) => prog.allvrs(substvars)
        case None => substvars
      }
  }

  lazy val allvars : List[Xov] = nreverse(allvrs(List()))
  def allvarsSet: mutable.HashSet[Symbol] = {
    val hs = new mutable.HashSet[Symbol]
    allvrs(List()) foreach { x => hs += x.xovsym }
    hs
  }
}
