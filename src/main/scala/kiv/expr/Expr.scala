package kiv.expr

import kiv.heuristic.{PredlogicExpr, RewriteExpr}
import kiv.instantiation.{FindInstsBasicExpr, UnifyExpr}
import kiv.mvmatch._
import kiv.prog._
import kiv.rewrite.MtermFctExpr
import kiv.rule.{ConstructorCutFctExpr, RewriteLemmaExpr}
import kiv.signature.{CurrentsigExpr, GlobalSig}
import kiv.simplifier.{Csimprule, PLSimplifierExpr, RewriteFctExpr}
import kiv.spec.{ApplyMappingExpr, ApplyMorphismExpr}
import kiv.tl.{SafeExpr, TLFctExpr}
import kiv.util.Typeerror

/**
 * Expressions: terms and formulas. The cases are Xov, InstOp, Ap, the binders All, Ex and Lambda,
 * the program formulas Boxe, Diae, Sdiae, Rgbox0, Rgdia0 and Varprogexpr, the temporal operators,
 * and Blocked, Laststep, LastExc, Prime, Dprime, OldXov and Numexpr.
 */
abstract class Expr extends PExpr with ExprorPatExpr
  with ACImatchExpr with AccessformExpr with AllvarsExpr with DeltaEpsilonExpr with FormulaFctExpr
  with FuturevarsExpr with InstExpr with TestsFctExpr with DLTLprogpExpr
  with PredlogicExpr with RewriteExpr with FindInstsBasicExpr with MtermFctExpr
  with ConstructorCutFctExpr with RewriteLemmaExpr with CurrentsigExpr with PLSimplifierExpr
  with RewriteFctExpr with ApplyMappingExpr with ApplyMorphismExpr with SafeExpr with TLFctExpr
  with SubstReplExpr with RemnumexprExpr with UnifyExpr with TypeSubstExpr with EqualmodACExpr
  with SubstTermExpr with FreeExpr with AcmatchExpr {

  def toExpr: Expr = this
  def toProg: Prog = throw Typeerror(List("Cannot convert expression to program"))
  /** Expressions return nothing; only programs with return statements have a return type. */
  def optreturntype: Option[Type] = None

  /** Third component: only if-then-else has one (its else branch). */
  def fma3: Expr = throw Typeerror(List(simpleClassName + ".fma3 undefined"))

  /** Algebraic properties of the operation of an InstOp; none for other expressions. */
  def is_commp: Option[Csimprule] = None
  def is_assocp: Option[Csimprule] = None
  def has_lidp: Option[(NumOp, Csimprule)] = None
  def has_ridp: Option[(NumOp, Csimprule)] = None

  /** The function and the arguments of an application, function first. */
  def apexprs: List[Expr] = fct :: termlist

  /** Contains a primed or double-primed variable? */
  def hasprimes: Boolean = this match {
    case _: Prime | _: Dprime => true
    case Ap(f, args) => f.hasprimes || args.exists(_.hasprimes)
    case b: Binder => b.body.hasprimes
    case u: UnaryTLFma => u.fma.hasprimes
    case b: BinaryTLFma => b.fma1.hasprimes || b.fma2.hasprimes
    case n: Numexpr => n.numexpr.hasprimes
    case _ => false
  }

  /** An equation with its sides exchanged. */
  def rotatedEq: Expr =
    if (eqp) Ap(fct, List(termlist(1), termlist.head))
    else throw Typeerror(List(simpleClassName + ".rotatedEq undefined"))

  /** Adds the arguments of nested applications of the raw operation of instop (or this itself)
   * in front of acc. */
  def flatten_rawfct(instop: InstOp, acc: List[Expr]): List[Expr] =
    if (app && fct.instopp && (fct.rawop eq instop.rawop)) termlist.foldRight(acc)((t, a) => t.flatten_rawfct(instop, a))
    else this :: acc

  /** The pattern of the expression with the variables of ali replaced by their meta variables. */
  def mvtize_h(ali: List[(Xov, Termmv)]): PatExpr = this match {
    case x: Xov => ali.find(_._1 == x).map(_._2).getOrElse(x)
    case op: InstOp => op
    case Ap(f, args) => PatAp(f.mvtize_h(ali), args.map(_.mvtize_h(ali)))
    case Laststep => Laststep
    case Blocked => Blocked
    case e: LastExc => e
    // bound variables are replaced like free ones (mvtize_plus gives all variables meta variables)
    case All(vl, f) => PatAll(PatVl1(vl.map(_.mvtize_h(ali))), f.mvtize_h(ali))
    case Ex(vl, f) => PatEx(PatVl1(vl.map(_.mvtize_h(ali))), f.mvtize_h(ali))
    case Lambda(vl, f) => PatLambda(PatVl1(vl.map(_.mvtize_h(ali))), f.mvtize_h(ali))
    case Prime(x) => PatPrime(x.mvtize_h(ali))
    case Dprime(x) => PatDprime(x.mvtize_h(ali))
    case Alw(f) => PatAlw(f.mvtize_h(ali))
    case Ev(f) => PatEv(f.mvtize_h(ali))
    case Snx(f) => PatSnx(f.mvtize_h(ali))
    case Wnx(f) => PatWnx(f.mvtize_h(ali))
    case Star(f) => PatStar(f.mvtize_h(ali))
    case Pall(f) => PatPall(f.mvtize_h(ali))
    case Pex(f) => PatPex(f.mvtize_h(ali))
    case Until(f1, f2) => PatUntil(f1.mvtize_h(ali), f2.mvtize_h(ali))
    case Unless(f1, f2) => PatUnless(f1.mvtize_h(ali), f2.mvtize_h(ali))
    case Sustains(f1, f2) => PatSustains(f1.mvtize_h(ali), f2.mvtize_h(ali))
    case Tlprefix(f1, f2) => PatTlprefix(f1.mvtize_h(ali), f2.mvtize_h(ali))
    case Boxe(p, f, exs) => PatBoxe(mvtize_prog(p, ali), f.mvtize_h(ali), mvtize_esl(exs, ali))
    case Diae(p, f, exs) => PatDiae(mvtize_prog(p, ali), f.mvtize_h(ali), mvtize_esl(exs, ali))
    case Sdiae(p, f, exs) => PatSdiae(mvtize_prog(p, ali), f.mvtize_h(ali), mvtize_esl(exs, ali))
    case Rgbox0(vl, rely, guar, inv, p, f, exs) =>
      PatRgbox0(PatVl1(vl.map(_.mvtize_h(ali))), rely.mvtize_h(ali), guar.mvtize_h(ali), inv.mvtize_h(ali),
                mvtize_prog(p, ali), f.mvtize_h(ali), mvtize_esl(exs, ali))
    case Rgdia0(vl, rely, guar, inv, run, p, f, exs) =>
      PatRgdia0(PatVl1(vl.map(_.mvtize_h(ali))), rely.mvtize_h(ali), guar.mvtize_h(ali), inv.mvtize_h(ali),
                run.mvtize_h(ali), mvtize_prog(p, ali), f.mvtize_h(ali), mvtize_esl(exs, ali))
    case Varprogexpr(vl, p) => PatVarprogexpr(PatVl1(vl.map(_.mvtize_h(ali))), mvtize_prog(p, ali))
    case _ => throw Typeerror(List(simpleClassName + ".mvtize_h undefined"))
  }

  /** The exception specifications of a program formula with the variables of ali replaced. */
  private def mvtize_esl(exs: List[ExceptionSpecification], ali: List[(Xov, Termmv)]): PatEsl =
    PatEsl1(exs.map {
      case DefaultExceptionSpecification(f) => PatDefaultExceptionSpecification(f.mvtize_h(ali))
      case OpExceptionSpecification(op, f) => PatOpExceptionSpecification(op, f.mvtize_h(ali))
    })

  /** The pattern of a program (or of an expression in it) with the variables of ali replaced. */
  private def mvtize_prog(p: PExpr, ali: List[(Xov, Termmv)]): PatPExpr = {
    def m(q: PExpr): PatPExpr = mvtize_prog(q, ali)
    def x(e: Expr): PatExpr = e.mvtize_h(ali)
    def vl(xs: List[Xov]): PatVl = PatVl1(xs.map(x))
    def vdl(ds: List[Vdecl]): PatVdl = PatVdl1(ds.map {
      case Vardecl(v, t) => PatVardecl(x(v), m(t))
      case Rvardecl(v) => PatRvardecl(x(v))
    })
    p match {
      case e: Expr => x(e)
      case Skip => Skip
      case Abort => Abort
      case Pblocked => Pblocked
      case Comp(p1, p2) => PatComp(m(p1), m(p2))
      case Por(p1, p2) => PatPor(m(p1), m(p2))
      case Itlpor(p1, p2) => PatItlpor(m(p1), m(p2))
      case If0(b, p1, p2) => PatIf0(m(b), m(p1), p2.map(m))
      case Itlif0(b, p1, p2) => PatItlif0(m(b), m(p1), p2.map(m))
      case While(b, q) => PatWhile(m(b), m(q))
      case Itlwhile(b, q) => PatItlwhile(m(b), m(q))
      case Let(ds, q) => PatLet(vdl(ds), m(q))
      case Itllet(ds, q) => PatItllet(vdl(ds), m(q))
      case Choose(xs, b, p1, p2) => PatChoose(vl(xs), x(b), m(p1), m(p2))
      case Itlchoose(xs, b, p1, p2) => PatItlchoose(vl(xs), x(b), m(p1), m(p2))
      case Forall(xs, b, q, fair) => PatForall(vl(xs), x(b), m(q), fair)
      case Atomic(mover, b, q) => PatAtomic(mover, x(b), m(q))
      case Await(b) => PatAwait(x(b))
      case Throw0(op, ty) => PatThrow0(op, ty)
      case TryCatch(q, hs) => PatTryCatch(m(q), PatEhl1(hs.map {
        case DefaultHandler(h) => PatDefaultHandler(m(h))
        case OpHandler(op, h) => PatOpHandler(op, m(h))
      }))
      case IntPar(l1, p1, l2, p2, fair, prec) => PatIntPar(x(l1), m(p1), x(l2), m(p2), fair, prec)
      case Pstar(q) => PatPstar(m(q))
      case Exprprog(f) => PatExprprog(x(f))
      case Parasg1(asgs) => PatParasg1(asgs.map {
        case Asg(v, t) => PatAsg(x(v), m(t))
        case Casg(v, t) => PatCasg(x(v), x(t))
        case Rasg(v) => PatRasg(x(v))
      })
      case Call(proc, Apl(vs, xs, ys)) => PatCall(proc, PatApl(vs.map(m), xs.map(x), ys.map(x)))
      case _ => throw Typeerror(List(p.getClass.getSimpleName + " has no pattern form"))
    }
  }

  /**
   * The expression applied to the argument lists in turn (a lambda is beta-reduced), then
   * quantified (see DeltaEpsilonExpr.quantify) if the result is still a function.
   */
  def mkquantifiednap(arglists: List[List[Expr]]): Expr = arglists match {
    case Nil => quantify
    case args :: rest =>
      val applied = if (lambdap) lambdaexpr.subst_expr_reduce(vl, args, true, false) else Ap(this, args)
      applied.mkquantifiednap(rest)
  }

  /** Does this occur as a subexpression of expr (or equal it)? */
  def subtermp(expr: Expr): Boolean = this == expr || (expr match {
    case Ap(f, args) => subtermp(f) || args.exists(subtermp)
    case b: Binder => subtermp(b.body)
    case _ => false
  })

  /**
   * The terms of the expression: its subterms that are not formulas and contain no variables
   * bound inside the expression, each once, outer terms first. The flags are passed on to the
   * terms of the programs.
   */
  def terms_of_expr(elimrulep: Boolean, elimheup: Boolean): List[Expr] = {
    def terms(e: Expr, bound: List[Xov]): List[Expr] = {
      val own = if (e.typ != GlobalSig.bool_type && !e.typ.funtypep && !e.free.exists(bound.contains) &&
                    (e.app || e.xovp || e.instopp)) List(e) else Nil
      own ::: (e match {
        case Ap(f, args) => (f :: args).flatMap(terms(_, bound))
        case b: Binder => terms(b.body, b.vl ::: bound)
        case w: WPFma => w.prog.terms_of_pexpr(elimrulep, elimheup).filterNot(_.free.exists(bound.contains)) :::
                         terms(w.fma, bound) ::: w.exceptions.flatMap(x => terms(x.fma, bound))
        case u: UnaryTLFma => terms(u.fma, bound)
        case b: BinaryTLFma => terms(b.fma1, bound) ::: terms(b.fma2, bound)
        case _ => Nil
      })
    }
    terms(this, Nil).distinct
  }
}
