/*
 * Matching and instantiating share one mutable MVMatch from meta variables to objects. patmatch
 * walks pattern and object side by side and adds bindings in place, and apply_patmatch walks a
 * pattern and reads those bindings back. A mismatch stops the whole walk by failing, so
 * gen_comp_patmatch and matchfmalist work on clones and leave the caller's match as it was. Parts
 * that hold no pattern (flags, movers, called procedures, throw types) are compared by equality
 * when matching and copied from the pattern when instantiating. compile_patmatch chains both
 * directions into a rewrite from a match pattern to a result pattern.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv.MVMatch
import kiv.prog._
import kiv.proof.Seq
import kiv.signature.MVentry
import kiv.tl.Tlseq
import kiv.util.Basicfuns.{fail, orl}
import scala.language.implicitConversions

/**
 * Matching of patterns against objects and instantiation of patterns with matches.
 * gen_comp_patmatch(pat) gives the function that matches an object against pat, extending a
 * copy of a match (failing with Basicfuns.fail if they do not match); gen_comp_apply_patmatch(pat)
 * gives the function that instantiates pat with a match. Meta variables bind the objects they
 * match, pairs, lists, sequents and the patterns of expressions and programs (and of their parts:
 * variable lists, declarations, exception specifications and handlers, assignments, parameters)
 * are matched part by part, everything else (variables, operations, skip, abort) must be equal to
 * the object. A meta variable applied to arguments (as $Exc(...)) that is bound to a lambda is
 * instantiated by beta reduction.
 */
object CompileMatch {

  /**
   * The clone is what gets extended, so a failed match leaves the caller's mt unchanged and the
   * same mt can be tried against several patterns.
   */
  def gen_comp_patmatch[T](pat: Pat[T]): (T, MVMatch) => MVMatch =
    (obj: T, mt: MVMatch) => { val m = mt.clone(); patmatch(pat, obj, m); m }

  /**
   * T is erased, so this cast checks nothing at run time; a wrongly typed result only fails where
   * the caller uses it.
   */
  def gen_comp_apply_patmatch[T](pat: Pat[T]): MVMatch => T =
    (mt: MVMatch) => apply_patmatch(pat, mt).asInstanceOf[T]

  /** The function from objects matching mpat to the instances of rpat under the match. */
  def compile_patmatch[A, B](mpat: Pat[A], rpat: Pat[B]): A => B = {
    // Both functions are built once, outside the returned closure, so each call only runs them.
    val matchf = gen_comp_patmatch(mpat)
    // Each object starts from a fresh Mv.newMVMatch, so no binding carries over from one call to
    // the next.
    val applyf = gen_comp_apply_patmatch(rpat)
    (obj: A) => applyf(matchf(obj, Mv.newMVMatch))
  }

  /** Every pattern of an expression or program (PatExpr, PatProg) is a Pat. */
  private implicit def pexprpat(pp: PatPExpr): Pat[Any] = pp.asInstanceOf[Pat[Any]]

  /**
   * A meta variable that occurs twice must meet equal objects: a pattern f($x, $x) matches f(a, a)
   * but fails on f(a, b) at the second bind.
   */
  private def bind(mv: MVentry, obj: Any, mt: MVMatch): Unit = mt.get(mv) match {
    case Some(old) => if (old != obj) fail
    case None => mt += (mv -> obj)
  }

  /**
   * The length check comes first because zip would silently drop the extra elements of the longer
   * list.
   */
  private def matchlist(pats: List[Pat[Any]], objs: List[Any], mt: MVMatch): Unit =
    if (pats.length != objs.length) fail
    else pats.zip(objs).foreach { case (p, o) => patmatch(p, o, mt) }

  /** Matches a list of formula patterns, where formula list meta variables match any number of
   * formulas, against a list of formulas. */
  private def matchfmalist(pats: List[Pat[Any]], objs: List[Any], mt: MVMatch): Unit = pats match {
    // An empty pattern list matches only an empty formula list.
    case Nil => if (objs.nonEmpty) fail
    // A trailing formula list meta variable takes all remaining formulas, possibly none, bound as
    // one list.
    case (flmv: Flmv) :: Nil => bind(flmv, objs, mt)
    // A formula list meta variable with patterns after it needs a search for how many formulas it
    // takes.
    case (flmv: Flmv) :: rest =>
      // The fronts grow from empty: for [a, b] the splits are ([], [a, b]), ([a], [b]), ([a, b],
      // []), so the shortest front that lets the rest match wins.
      val splits = (0 to objs.length).iterator.map(objs.splitAt)
      val ok = splits.exists { case (front, back) =>
        // Each split works on its own copy, so bindings from a failed split never reach mt.
        val m = mt.clone()
        // The copy's bindings are merged into mt only after the rest of the list has matched too.
        orl({ bind(flmv, front, m); matchfmalist(rest, back, m); mt ++= m; true }, false)
      }
      // No split worked.
      if (!ok) fail
    // An ordinary pattern takes exactly one formula.
    case p :: rest => if (objs.isEmpty) fail else { patmatch(p, objs.head, mt); matchfmalist(rest, objs.tail, mt) }
  }

  /**
   * The exception specifications go through patmatch, where a list pattern matches them element by
   * element and a meta variable binds the whole list.
   */
  private def matchexcs(pesl: PatEsl, excs: List[ExceptionSpecification], mt: MVMatch): Unit = patmatch(pesl, excs, mt)

  /** Matches obj against pat, adding the bindings to mt (fails if they do not match). */
  def patmatch(pat: Pat[Any], obj: Any, mt: MVMatch): Unit = (pat, obj) match {
    // A meta variable first passes a check of its own kind, then is bound or compared with its
    // earlier binding.
    case (mv: MVentry, _) =>
      mv match {
        // The object must be an expression of the variable's type; a meta variable of bool type
        // accepts an expression of any type.
        case Termmv(_, ty, _, _) => obj match { case e: Expr if e.typ == ty || ty == kiv.signature.GlobalSig.bool_type => case _ => fail }
        case Xmv(_, ty, flexp, rigp) => obj match {
          // Besides an equal type, a flexible variable needs the flexp flag and a rigid one the
          // rigp flag.
          case x: Xov if x.typ == ty && (if (x.flexiblep) flexp else rigp) =>
          case _ => fail
        }
        case _: Parasgmv => obj match { case _: Parasg1 => case _ => fail }
        // Other kinds of meta variable bind any object unchecked.
        case _ =>
      }
      bind(mv, obj, mt)
    // The first component is matched first, so its bindings already constrain the second.
    case (PatPair(p1, p2), (o1, o2)) => patmatch(p1, o1, mt); patmatch(p2, o2, mt)
    case (PatList(pats), objs: List[_]) => matchlist(pats, objs, mt)
    case (PatTlseq(penv, pfma), Tlseq(env, fma)) => patmatch(penv, env, mt); patmatch(pfma, fma, mt)
    // Antecedent and succedent go through matchfmalist, so a formula list meta variable can stand
    // for several formulas on either side.
    case (PatSeq(pant, psuc), s: Seq) => matchfmalist(pant, s.ant, mt); matchfmalist(psuc, s.suc, mt)
    case (PatAp(pf, pargs), Ap(f, args)) => patmatch(pf, f, mt); matchlist(pargs, args, mt)
    // The operation is no pattern of its own: both must share the same raw operation by reference,
    // and the pattern's type must be matchable to the object's type.
    case (op: InstOp, cop: InstOp) =>
      if (!(op.rawop eq cop.rawop) || op.typ.mtch_type(cop.typ, Map()).isEmpty) fail
    case (PatAll(pvl, pf), All(vl, f)) => patmatch(pvl, vl, mt); patmatch(pf, f, mt)
    case (PatEx(pvl, pf), Ex(vl, f)) => patmatch(pvl, vl, mt); patmatch(pf, f, mt)
    case (PatBoxe(pp, pf, pe), Boxe(p, f, e)) => patmatch(pp, p, mt); patmatch(pf, f, mt); matchexcs(pe, e, mt)
    case (PatDiae(pp, pf, pe), Diae(p, f, e)) => patmatch(pp, p, mt); patmatch(pf, f, mt); matchexcs(pe, e, mt)
    case (PatSdiae(pp, pf, pe), Sdiae(p, f, e)) => patmatch(pp, p, mt); patmatch(pf, f, mt); matchexcs(pe, e, mt)
    case (PatRgbox0(pvl, pr, pg, pi, pp, pf, pe), Rgbox0(vl, r, g, i, p, f, e)) =>
      // The three relation parts are matched as one list of three, in the order r, g, i.
      patmatch(pvl, vl, mt); matchlist(List(pr, pg, pi), List(r, g, i), mt); patmatch(pp, p, mt); patmatch(pf, f, mt); matchexcs(pe, e, mt)
    case (PatRgdia0(pvl, pr, pg, pi, pu, pp, pf, pe), Rgdia0(vl, r, g, i, u, p, f, e)) =>
      patmatch(pvl, vl, mt); matchlist(List(pr, pg, pi, pu), List(r, g, i, u), mt); patmatch(pp, p, mt); patmatch(pf, f, mt)
      matchexcs(pe, e, mt)
    case (PatVarprogexpr(pvl, pp), Varprogexpr(vl, p)) => patmatch(pvl, vl, mt); patmatch(pp, p, mt)
    case (PatPrime(pv), Prime(v)) => patmatch(pv, v, mt)
    case (PatDprime(pv), Dprime(v)) => patmatch(pv, v, mt)
    case (PatAlw(pf), Alw(f)) => patmatch(pf, f, mt)
    case (PatEv(pf), Ev(f)) => patmatch(pf, f, mt)
    case (PatSnx(pf), Snx(f)) => patmatch(pf, f, mt)
    case (PatWnx(pf), Wnx(f)) => patmatch(pf, f, mt)
    case (PatStar(pf), Star(f)) => patmatch(pf, f, mt)
    case (PatPall(pf), Pall(f)) => patmatch(pf, f, mt)
    case (PatPex(pf), Pex(f)) => patmatch(pf, f, mt)
    case (PatUntil(p1, p2), Until(f1, f2)) => patmatch(p1, f1, mt); patmatch(p2, f2, mt)
    case (PatUnless(p1, p2), Unless(f1, f2)) => patmatch(p1, f1, mt); patmatch(p2, f2, mt)
    case (PatSustains(p1, p2), Sustains(f1, f2)) => patmatch(p1, f1, mt); patmatch(p2, f2, mt)
    case (PatTlprefix(p1, p2), Tlprefix(f1, f2)) => patmatch(p1, f1, mt); patmatch(p2, f2, mt)
    case (PatLambda(pvl, pf), Lambda(vl, f)) => patmatch(pvl, vl, mt); patmatch(pf, f, mt)
    case (PatLastExc(popt), LastExc(opt)) => matchopt(popt, opt, mt)
    // lists of variables, declarations, exception specifications and handlers
    case (PatVl1(pats), objs: List[_]) => matchlist(pats, objs, mt)
    case (PatVdl1(pats), objs: List[_]) => matchlist(pats, objs, mt)
    case (PatEsl1(pats), objs: List[_]) => matchlist(pats, objs, mt)
    case (PatEhl1(pats), objs: List[_]) => matchlist(pats, objs, mt)
    case (PatVardecl(px, pt), Vardecl(x, t)) => patmatch(px, x, mt); patmatch(pt, t, mt)
    case (PatRvardecl(px), Rvardecl(x)) => patmatch(px, x, mt)
    case (PatOpExceptionSpecification(pop, pf), OpExceptionSpecification(op, f)) => patmatch(pop, op, mt); patmatch(pf, f, mt)
    // The part may be a pattern or a plain expression, so matchany decides which.
    case (PatDefaultExceptionSpecification(pf), DefaultExceptionSpecification(f)) => matchany(pf, f, mt)
    case (PatOpHandler(pop, pp), OpHandler(op, p)) => patmatch(pop, op, mt); patmatch(pp, p, mt)
    case (PatDefaultHandler(pp), DefaultHandler(p)) => patmatch(pp, p, mt)
    case (PatAsg(px, pt), Asg(x, t)) => patmatch(px, x, mt); patmatch(pt, t, mt)
    case (PatRasg(px), Rasg(x)) => patmatch(px, x, mt)
    case (PatCasg(px, pt), Casg(x, t)) => patmatch(px, x, mt); patmatch(pt, t, mt)
    case (PatApl(pvals, pvars, pouts), Apl(vals, vars, outs)) =>
      // The value parameters are expression or program patterns and need the conversion to Pat.
      matchlist(pvals.map(pexprpat), vals, mt); matchlist(pvars, vars, mt); matchlist(pouts, outs, mt)
    // programs
    case (PatComp(p1, p2), Comp(q1, q2)) => patmatch(p1, q1, mt); patmatch(p2, q2, mt)
    case (PatPor(p1, p2), Por(q1, q2)) => patmatch(p1, q1, mt); patmatch(p2, q2, mt)
    case (PatItlpor(p1, p2), Itlpor(q1, q2)) => patmatch(p1, q1, mt); patmatch(p2, q2, mt)
    // A missing else branch matches only a missing else branch (see matchopt).
    case (PatIf0(pb, p1, popt2), If0(b, q1, opt2)) => patmatch(pb, b, mt); patmatch(p1, q1, mt); matchopt(popt2.map(pexprpat), opt2, mt)
    case (PatItlif0(pb, p1, popt2), Itlif0(b, q1, opt2)) =>
      patmatch(pb, b, mt); patmatch(p1, q1, mt); matchopt(popt2.map(pexprpat), opt2, mt)
    case (PatWhile(pb, pp), While(b, p)) => patmatch(pb, b, mt); patmatch(pp, p, mt)
    case (PatItlwhile(pb, pp), Itlwhile(b, p)) => patmatch(pb, b, mt); patmatch(pp, p, mt)
    case (PatLet(pvdl, pp), Let(vdl, p)) => patmatch(pvdl, vdl, mt); patmatch(pp, p, mt)
    case (PatItllet(pvdl, pp), Itllet(vdl, p)) => patmatch(pvdl, vdl, mt); patmatch(pp, p, mt)
    case (PatChoose(pvl, pb, pp, pp2), Choose(vl, b, p, p2)) =>
      patmatch(pvl, vl, mt); patmatch(pb, b, mt); patmatch(pp, p, mt); patmatch(pp2, p2, mt)
    case (PatItlchoose(pvl, pb, pp, pp2), Itlchoose(vl, b, p, p2)) =>
      patmatch(pvl, vl, mt); patmatch(pb, b, mt); patmatch(pp, p, mt); patmatch(pp2, p2, mt)
    case (PatForall(pvl, pb, pp, prgf), Forall(vl, b, p, rgf)) =>
      // The flag is no pattern and must be equal.
      if (prgf != rgf) fail
      patmatch(pvl, vl, mt); patmatch(pb, b, mt); patmatch(pp, p, mt)
    case (PatAtomic(pmover, pb, pp), Atomic(mover, b, p)) =>
      // The mover is compared by equality, not matched.
      if (pmover != mover) fail
      patmatch(pb, b, mt); patmatch(pp, p, mt)
    case (PatAwait(pb), Await(b)) => patmatch(pb, b, mt)
    // The second field is not matched at all; apply_patmatch takes it from the pattern.
    case (PatThrow0(pop, _), Throw0(op, _)) => patmatch(pop, op, mt)
    case (PatTryCatch(pp, pehl), TryCatch(p, handlers)) => patmatch(pp, p, mt); patmatch(pehl, handlers, mt)
    case (PatIntPar(pl1, p1, pl2, p2, pfair, pprec), IntPar(l1, q1, l2, q2, fair, prec)) =>
      // Fairness and precedence flags must be equal before the branches are matched.
      if (pfair != fair || pprec != prec) fail
      patmatch(pl1, l1, mt); patmatch(p1, q1, mt); patmatch(pl2, l2, mt); patmatch(p2, q2, mt)
    case (PatPstar(pp), Pstar(p)) => patmatch(pp, p, mt)
    case (PatExprprog(pf), Exprprog(f)) => patmatch(pf, f, mt)
    case (PatParasg1(pasgs), Parasg1(asgs)) => matchlist(pasgs, asgs, mt)
    // The procedure is compared, not matched; only its actual parameters may hold meta variables.
    case (PatCall(pproc, papl), Call(proc, apl)) => if (pproc != proc) fail; patmatch(papl, apl, mt)
    // Any other pair, including mismatched constructors such as PatAll against Ex, matches only
    // when pattern and object are equal.
    case _ => if (pat != obj) fail
  }

  /**
   * Both present: match them; both absent: nothing to do; one present and one absent: fail.
   */
  private def matchopt(popt: Option[Pat[Any]], opt: Option[Any], mt: MVMatch): Unit = (popt, opt) match {
    case (Some(p), Some(o)) => patmatch(p, o, mt)
    case (None, None) =>
    case _ => fail
  }

  /** Matches a part that is either a pattern or an object (that must be equal). */
  private def matchany(p: Any, obj: Any, mt: MVMatch): Unit = p match {
    case pp: Pat[_] => patmatch(pp, obj, mt)
    // A non-pattern part must be equal to the object.
    case _ => if (p != obj) fail
  }

  /**
   * These casts fail at once for a concrete class such as Expr or Xov; for the List casts only the
   * list itself is checked, not its elements.
   */
  private def applyexpr(p: Pat[Any], mt: MVMatch): Expr = apply_patmatch(p, mt).asInstanceOf[Expr]
  private def applypexpr(p: PatPExpr, mt: MVMatch): PExpr = apply_patmatch(pexprpat(p), mt).asInstanceOf[PExpr]
  private def applyvl(p: Pat[Any], mt: MVMatch): List[Xov] = apply_patmatch(p, mt).asInstanceOf[List[Xov]]
  private def applyxov(p: Pat[Any], mt: MVMatch): Xov = apply_patmatch(p, mt).asInstanceOf[Xov]
  private def applyop(p: Pat[Any], mt: MVMatch): Op = apply_patmatch(p, mt).asInstanceOf[Op]
  private def applyvdl(p: Pat[Any], mt: MVMatch): List[Vdecl] = apply_patmatch(p, mt).asInstanceOf[List[Vdecl]]
  private def applyexcs(p: Pat[Any], mt: MVMatch): List[ExceptionSpecification] =
    apply_patmatch(p, mt).asInstanceOf[List[ExceptionSpecification]]
  /**
   * The inverse of matchfmalist: a formula list meta variable is spliced in as its bound list, any
   * other pattern gives one formula.
   */
  private def applyfmalist(pats: List[Pat[Any]], mt: MVMatch): List[Expr] = pats.flatMap {
    case flmv: Flmv => apply_patmatch(flmv, mt).asInstanceOf[List[Expr]]
    case p => List(applyexpr(p, mt))
  }

  /** The object given by the pattern with its meta variables replaced by their bindings. */
  def apply_patmatch(pat: Pat[Any], mt: MVMatch): Any = pat match {
    // an unbound meta variable fails (as a match does), so callers can try otherwise (see Param.mksparam_tst)
    case mv: MVentry => mt.getOrElse(mv, fail)
    // Each component is built from the same match, so a meta variable appearing in both gives
    // equal objects.
    case PatPair(p1, p2) => (apply_patmatch(p1, mt), apply_patmatch(p2, mt))
    case PatList(pats) => pats.map(apply_patmatch(_, mt))
    case PatTlseq(penv, pfma) => Tlseq(applyexpr(penv, mt), applyexpr(pfma, mt))
    // Formula list meta variables in the sequent are spliced in by applyfmalist.
    case PatSeq(pant, psuc) => Seq(applyfmalist(pant, mt), applyfmalist(psuc, mt))
    // Function and arguments are built before deciding between beta reduction and a plain
    // application.
    case PatAp(pf, pargs) =>
      val f = applyexpr(pf, mt)
      val args = pargs.map(applyexpr(_, mt))
      (pf, f) match {
        // a meta variable bound to a lambda (as $Exc(...)) is applied by beta reduction
        case (_: MVentry, Lambda(vl, body)) if vl.length == args.length => body.subst_expr_reduce(vl, args, true, false)
        // If the function pattern is no meta variable, is not bound to a lambda, or the arity
        // differs, a plain application is built.
        case _ => Ap(f, args)
      }
    case PatAll(pvl, pf) => All(applyvl(pvl, mt), applyexpr(pf, mt))
    case PatEx(pvl, pf) => Ex(applyvl(pvl, mt), applyexpr(pf, mt))
    case PatBoxe(pp, pf, pe) => Boxe(applypexpr(pp, mt), applyexpr(pf, mt), applyexcs(pe, mt))
    case PatDiae(pp, pf, pe) => Diae(applypexpr(pp, mt), applyexpr(pf, mt), applyexcs(pe, mt))
    case PatSdiae(pp, pf, pe) => Sdiae(applypexpr(pp, mt), applyexpr(pf, mt), applyexcs(pe, mt))
    case PatRgbox0(pvl, pr, pg, pi, pp, pf, pe) =>
      Rgbox0(applyvl(pvl, mt), applyexpr(pr, mt), applyexpr(pg, mt), applyexpr(pi, mt), applypexpr(pp, mt),
             applyexpr(pf, mt), applyexcs(pe, mt))
    case PatRgdia0(pvl, pr, pg, pi, pu, pp, pf, pe) =>
      Rgdia0(applyvl(pvl, mt), applyexpr(pr, mt), applyexpr(pg, mt), applyexpr(pi, mt), applyexpr(pu, mt),
             applypexpr(pp, mt), applyexpr(pf, mt), applyexcs(pe, mt))
    case PatVarprogexpr(pvl, pp) => Varprogexpr(applyvl(pvl, mt), applypexpr(pp, mt))
    // The bound object must be a variable; anything else throws a class cast error.
    case PatPrime(pv) => Prime(applyexpr(pv, mt).asInstanceOf[Xov])
    case PatDprime(pv) => Dprime(applyexpr(pv, mt).asInstanceOf[Xov])
    case PatAlw(pf) => Alw(applyexpr(pf, mt))
    case PatEv(pf) => Ev(applyexpr(pf, mt))
    case PatSnx(pf) => Snx(applyexpr(pf, mt))
    case PatWnx(pf) => Wnx(applyexpr(pf, mt))
    case PatStar(pf) => Star(applyexpr(pf, mt))
    case PatPall(pf) => Pall(applyexpr(pf, mt))
    case PatPex(pf) => Pex(applyexpr(pf, mt))
    case PatUntil(p1, p2) => Until(applyexpr(p1, mt), applyexpr(p2, mt))
    case PatUnless(p1, p2) => Unless(applyexpr(p1, mt), applyexpr(p2, mt))
    case PatSustains(p1, p2) => Sustains(applyexpr(p1, mt), applyexpr(p2, mt))
    case PatTlprefix(p1, p2) => Tlprefix(applyexpr(p1, mt), applyexpr(p2, mt))
    case PatLambda(pvl, pf) => Lambda(applyvl(pvl, mt), applyexpr(pf, mt))
    // A missing operation stays missing.
    case PatLastExc(popt) => LastExc(popt.map(applyop(_, mt)))
    case PatVl1(pats) => pats.map(apply_patmatch(_, mt))
    case PatVdl1(pats) => pats.map(apply_patmatch(_, mt))
    case PatEsl1(pats) => pats.map(apply_patmatch(_, mt))
    case PatEhl1(pats) => pats.map(apply_patmatch(_, mt))
    case PatVardecl(px, pt) => Vardecl(applyxov(px, mt), applypexpr(pt, mt))
    case PatRvardecl(px) => Rvardecl(applyxov(px, mt))
    case PatOpExceptionSpecification(pop, pf) => OpExceptionSpecification(applyop(pop, mt), applyexpr(pf, mt))
    // The part is either a pattern or an expression, as in matchany; anything else gives a match
    // error.
    case PatDefaultExceptionSpecification(pf) => DefaultExceptionSpecification(pf match {
      case p: Pat[_] => applyexpr(p, mt)
      case e: Expr => e
    })
    case PatOpHandler(pop, pp) => OpHandler(applyop(pop, mt), applypexpr(pp, mt))
    case PatDefaultHandler(pp) => DefaultHandler(applypexpr(pp, mt))
    case PatAsg(px, pt) => Asg(applyxov(px, mt), applypexpr(pt, mt))
    case PatRasg(px) => Rasg(applyxov(px, mt))
    case PatCasg(px, pt) => Casg(applyxov(px, mt), applyexpr(pt, mt))
    // Value parameters are built as expressions or programs; variable and output parameters are
    // built as expressions.
    case PatApl(pvals, pvars, pouts) => Apl(pvals.map(applypexpr(_, mt)), pvars.map(applyexpr(_, mt)), pouts.map(applyexpr(_, mt)))
    case PatComp(p1, p2) => Comp(applypexpr(p1, mt), applypexpr(p2, mt))
    case PatPor(p1, p2) => Por(applypexpr(p1, mt), applypexpr(p2, mt))
    case PatItlpor(p1, p2) => Itlpor(applypexpr(p1, mt), applypexpr(p2, mt))
    case PatIf0(pb, p1, popt2) => If0(applypexpr(pb, mt), applypexpr(p1, mt), popt2.map(applypexpr(_, mt)))
    case PatItlif0(pb, p1, popt2) => Itlif0(applypexpr(pb, mt), applypexpr(p1, mt), popt2.map(applypexpr(_, mt)))
    case PatWhile(pb, pp) => While(applypexpr(pb, mt), applypexpr(pp, mt))
    case PatItlwhile(pb, pp) => Itlwhile(applypexpr(pb, mt), applypexpr(pp, mt))
    case PatLet(pvdl, pp) => Let(applyvdl(pvdl, mt), applypexpr(pp, mt))
    case PatItllet(pvdl, pp) => Itllet(applyvdl(pvdl, mt), applypexpr(pp, mt))
    case PatChoose(pvl, pb, pp, pp2) => Choose(applyvl(pvl, mt), applyexpr(pb, mt), applypexpr(pp, mt), applypexpr(pp2, mt))
    case PatItlchoose(pvl, pb, pp, pp2) => Itlchoose(applyvl(pvl, mt), applyexpr(pb, mt), applypexpr(pp, mt), applypexpr(pp2, mt))
    // The flag comes from the pattern; patmatch only accepted objects whose flag equals it.
    case PatForall(pvl, pb, pp, rgf) => Forall(applyvl(pvl, mt), applyexpr(pb, mt), applypexpr(pp, mt), rgf)
    case PatAtomic(mover, pb, pp) => Atomic(mover, applyexpr(pb, mt), applypexpr(pp, mt))
    case PatAwait(pb) => Await(applyexpr(pb, mt))
    // The type comes from the pattern, since patmatch does not look at the object's one.
    case PatThrow0(pop, ty) => Throw0(applyop(pop, mt), ty)
    case PatTryCatch(pp, pehl) => TryCatch(applypexpr(pp, mt), apply_patmatch(pehl, mt).asInstanceOf[List[ExceptionHandler]])
    case PatIntPar(pl1, p1, pl2, p2, fair, prec) =>
      // Fairness and precedence are taken from the pattern, as patmatch demanded equality for
      // them.
      IntPar(applyexpr(pl1, mt), applypexpr(p1, mt), applyexpr(pl2, mt), applypexpr(p2, mt), fair, prec)
    case PatPstar(pp) => Pstar(applypexpr(pp, mt))
    case PatExprprog(pf) => Exprprog(applyexpr(pf, mt))
    case PatParasg1(pasgs) => Parasg1(pasgs.map(apply_patmatch(_, mt).asInstanceOf[Assign]))
    // The procedure comes from the pattern unchanged; only the actual parameters are instantiated.
    case PatCall(proc, papl) => Call(proc, apply_patmatch(papl, mt).asInstanceOf[Apl])
    // A part that matched by equality (variable, operation, skip, abort) stands for itself; an
    // InstOp comes back with the pattern's own type.
    case _ => pat
  }
}
