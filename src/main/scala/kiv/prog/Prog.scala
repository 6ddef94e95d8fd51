package kiv.prog

import kiv.expr._
import kiv.instantiation.Unify
import kiv.spec.{ApplyMappingProg, ApplyMorphismProg}
import kiv.tl.SafeProg
import kiv.dataasm.removeStateProg
import kiv.dataasm.refinement.LinearizeProg
import kiv.util.{Primitive, Typeerror}

/**
 * Programs. Every statement of the program language is a case of Prog; the concerns (variables,
 * matching, instantiation, mappings, ...) are mixed in as one trait each.
 */
abstract class Prog extends PExpr with AllvarsProg with ACImatchProg with InstProg with CalledprocsProg
  with ApplyMappingProg with ApplyMorphismProg with FormulaFctProg with RemoveAnnotationsProg
  with SafeProg with TestsFctProg with VarsProg with TLFctProg with CurrentsigProg
  with LinearizeProg with removeStateProg {

  // The walks of the program traits replace the ones for all PExprs.
  override def calledprcs(): Unit = super[CalledprocsProg].calledprcs()
  override def clls(): Unit = super[CalledprocsProg].clls()
  override def rmAnnotations: PExpr = super[RemoveAnnotationsProg].rmAnnotations

  def toExpr: Expr = throw Typeerror(List("Cannot convert program " + simpleClassName + " to Expr"))
  def toProg: Prog = this

  /** The program with the variables vars replaced by terms (see SubstReplPExpr.repl). */
  override def replace_prog(vars: List[Xov], terms: List[Expr], trp: Boolean): Prog = repl(vars, terms, trp) match {
    case p: Prog => p
    case pe => throw Typeerror(List("replace_prog: " + pe + " is no program"))
  }

  /** Result variable and body of a ReturnAsg. */
  def optXov: Option[Xov] = throw Typeerror(List(simpleClassName + ".optXov undefined"))
  def body: PExpr = throw Typeerror(List(simpleClassName + ".body undefined"))

  /** The flag of a Forall. */
  def optrgfair: Option[Boolean] = throw Typeerror(List(simpleClassName + ".optrgfair undefined"))

  /** Two runs that end without exception from the same state end in the same state. */
  def is_deterministic_on_regular_termination: Boolean = determp

  def anywhilep: Boolean = whilep || itlwhilep

  /**
   * The direct parts of the program (expressions and programs), in the order in which they are
   * written.
   */
  def subpexprs: List[PExpr] = Nil

  /**
   * The return type (of the return statements in it) of a program built from the given parts:
   * the unified return types of the parts.
   */
  def parts_optreturntype(parts: List[PExpr]): Option[Type] = Unify.unifyopttypes(parts.map(_.optreturntype), this)

  /**
   * The program with f applied to its direct parts that are programs or may contain programs
   * (the bodies, the tests of conditionals and loops, the right sides of assignments and
   * declarations that are programs, value parameters of calls); this if f changes none of them.
   */
  def mapsubprogs(f: PExpr => PExpr): Prog = {
    def fprog(pe: PExpr): PExpr = if (pe.exprp) pe else f(pe)
    this match {
      case Parasg1(asgs) =>
        val sasgs = asgs.map {
          case asg @ Asg(x, t) => val st = fprog(t); if (st eq t) asg else Asg(x, st)
          case asg => asg
        }
        if (sasgs.zip(asgs).forall(x => x._1 eq x._2)) this else Parasg1(sasgs)
      case bp: BinaryProg => bp.BinaryProg(f(bp.prog1), f(bp.prog2))
      case ai: AnyIf => ai.AnyIf(fprog(ai.bxp), f(ai.prog1), ai.optprog2.map(f))
      case aw: AnyWhile => aw.AnyWhile(fprog(aw.bxp), f(aw.prog))
      case up: UnaryProg => up.UnaryProg(f(up.prog))
      case let: AnyLet =>
        val svdl = let.vdl.map {
          case vd @ Vardecl(x, t) => val st = fprog(t); if (st eq t) vd else Vardecl(x, st)
          case vd => vd
        }
        let.AnyLet(if (svdl.zip(let.vdl).forall(x => x._1 eq x._2)) let.vdl else svdl, f(let.prog))
      case ch: AnyChoose => ch.AnyChoose(ch.choosevl, ch.simplebxp, f(ch.prog), f(ch.prog2))
      case Loop(prog, cxp) => val sprog = f(prog); if (sprog eq prog) this else Loop(sprog, cxp)
      case Forall(vl, bxp, prog, orgf) => val sprog = f(prog); if (sprog eq prog) this else Forall(vl, bxp, sprog, orgf)
      case Atomic(mt, bxp, prog) => val sprog = f(prog); if (sprog eq prog) this else Atomic(mt, bxp, sprog)
      case IntPar(lbl1, prog1, lbl2, prog2, fair, prec) =>
        val (sprog1, sprog2) = (f(prog1), f(prog2))
        if ((sprog1 eq prog1) && (sprog2 eq prog2)) this else IntPar(lbl1, sprog1, lbl2, sprog2, fair, prec)
      case TryCatch(prog, handlers) =>
        val sprog = f(prog)
        val shandlers = handlers.map {
          case h @ OpHandler(op, hprog) => val sh = f(hprog); if (sh eq hprog) h else OpHandler(op, sh)
          case h @ DefaultHandler(hprog) => val sh = f(hprog); if (sh eq hprog) h else DefaultHandler(sh)
        }
        if ((sprog eq prog) && shandlers.zip(handlers).forall(x => x._1 eq x._2)) this else TryCatch(sprog, shandlers)
      case MatchProg(mvar, cases) =>
        val scases = cases.map(mc => { val sp = f(mc.prog); if (sp eq mc.prog) mc else MatchCase(mc.matchPat, sp) })
        if (scases.zip(cases).forall(x => x._1 eq x._2)) this else MatchProg(mvar, scases)
      case Annotated(lbl, act, al, optprog) =>
        val soptprog = optprog.map(f)
        if (soptprog.orNull eq optprog.orNull) this else Annotated(lbl, act, al, soptprog)
      case Labeled3(lbl, proc, act, sub, optprog) =>
        val soptprog = optprog.map(f)
        if (soptprog.orNull eq optprog.orNull) this else Labeled3(lbl, proc, act, sub, soptprog)
      case ReturnProg(lbl, optexpr) =>
        val soptexpr = optexpr.map(fprog)
        if (soptexpr.orNull eq optexpr.orNull) this else ReturnProg(lbl, soptexpr)
      case ReturnAsg(optxov, body) => val sbody = f(body); if (sbody eq body) this else ReturnAsg(optxov, sbody)
      case Call(proc, apl) =>
        val svals = apl.avalueparams.map(fprog)
        if (svals.zip(apl.avalueparams).forall(x => x._1 eq x._2)) this else Call(proc, Apl(svals, apl.avarparams, apl.aoutparams))
      case Bcall(proc, apl, cxp) =>
        val svals = apl.avalueparams.map(fprog)
        if (svals.zip(apl.avalueparams).forall(x => x._1 eq x._2)) this else Bcall(proc, Apl(svals, apl.avarparams, apl.aoutparams), cxp)
      case _ => this
    }
  }

  /**
   * The terms of a program are the terms of its parts.
   */
  def terms_of_prog(elimrulep: Boolean, elimheup: Boolean): List[Expr] =
    Primitive.FlatMap((x: PExpr) => x.terms_of_pexpr(elimrulep, elimheup), subpexprs).distinct

  /** As for expressions, the terms of the temporal program are those of prg. */
  override def terms_of_tlpexpr(prg: Prog, elimrulep: Boolean, elimheup: Boolean): List[Expr] =
    prg.terms_of_prog(elimrulep, elimheup)
}
