package kiv.expr

import kiv.heuristic.{PredlogicExpr, RewriteExpr}
import kiv.instantiation.{FindInstsBasicExpr, UnifyExpr}
import kiv.mvmatch.{PatAll, PatAlw, PatAp, PatDprime, PatEv, PatEx, PatExpr, PatLambda, PatPall, PatPex, PatPrime, PatSnx,
  PatStar, PatSustains, PatTlprefix, PatUnless, PatUntil, PatVl1, PatWnx, Termmv}
import kiv.prog.{DLTLprogpExpr, Prog}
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
    // formulas with programs: there is no pattern form of a program to build here
    case _ => ???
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
