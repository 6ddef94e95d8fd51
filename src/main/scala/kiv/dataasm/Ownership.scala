package kiv.dataasm

import kiv.dataasm.reductions.Assert
import kiv.expr.{Ap, Expr, FormulaFct, PExpr, Type, Xov}
import kiv.expr.ExprConstrs.OpAp
import kiv.parser.Machine
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * The ownership analysis of the procedures of a concurrent data ASM: the ownership hierarchy of
 * access forms, the ownership of submachines, the invariant expressions, the procedures that may
 * be called, the thread id, the owner sort, the submachines and the specification variables.
 */
class Ownership(val ownershiphierarchy: List[ExprOwnedBy], val asmownershiphierarchy: List[ASMOwnedBy1],
                val invariantexpressions: List[InvariantExpression], val calls: Calls, val threadid: Xov,
                val ownersort: OwnerSort, val submachines: List[Machine], val specvars: List[Xov]) {

  /**
   * The program with the ownership of the accesses to the state variables statevars made explicit:
   * before each statement that reads an instance of an ownee of the ownership hierarchy (over
   * statevars), a cut assertion that the thread id may read its owner (owner.r?(threadid)), and
   * where it writes one, that the thread id may write it (owner.w?(threadid)); a call of a
   * submachine procedure accesses the submachine's state, owned as the ASM ownership hierarchy
   * says (written if the callee assigns it). Reads within an invariant expression need no owner.
   * Accesses whose owner names variables that the statement itself binds, and writes whose
   * access form cannot be told from the assignment, get no assertion. The assertion of a while
   * loop's test stands before the loop and at the end of its body; in atomic blocks the
   * assertions stand before the statements of the body.
   */
  def addOwnership(prog: PExpr, statevars: List[Xov]): PExpr = {
    val owneds = ownershiphierarchy.filter(o => statevars.contains(o.guardedstate))
    def mtch(pat: Expr, obj: Expr, vars: List[Xov], s: Map[Xov, Expr]): Option[Map[Xov, Expr]] = pat match {
      case x: Xov if vars.contains(x) => s.get(x) match {
        case Some(e) => if (e == obj) Some(s) else None
        case None => if (x.typ == obj.typ) Some(s + (x -> obj)) else None
      }
      case Ap(f, args) => obj match {
        case Ap(g, oargs) if args.length == oargs.length =>
          args.zip(oargs).foldLeft(mtch(f, g, vars, s)) { case (os, (a, o)) => os.flatMap(mtch(a, o, vars, _)) }
        case _ => None
      }
      case _ => if (pat == obj) Some(s) else None
    }
    /** The owners (instantiated) of the ownees that the access form e is an instance of. */
    def owners(e: Expr): List[Expr] = owneds.flatMap { o =>
      val vars = o.ownee.free.filterNot(calls.fullstate.contains)
      mtch(o.ownee, e, vars, Map()).toList.map(s => o.owner.subst(vars, vars.map(v => s.getOrElse(v, v)), false, false))
    }
    def invariantp(e: Expr): Boolean = invariantexpressions.exists(ie => mtch(ie.expr, e, ie.quantified, Map()).isDefined)
    def reads(pe: PExpr): List[Expr] = pe match {
      case e: Expr if invariantp(e) => Nil
      case e @ Ap(f, args) => owners(e).map(readp) ++ reads(f) ++ args.flatMap(reads)
      case x: Xov => owners(x).map(readp)
      case _ => Nil
    }
    def readp(owner: Expr): Expr = OpAp(ownersort.readp, List(owner, threadid))
    def writep(owner: Expr): Expr = OpAp(ownersort.writep, List(owner, threadid))
    /** The accesses of writing the access form w: the writes along its path, the reads of its indices. */
    def writes(w: Expr): List[Expr] = owners(w).map(writep) ++ (w match {
      case Ap(f, arg :: args) if f.opp => writes(arg) ++ args.flatMap(reads)
      case Ap(f, args) => writes(f) ++ args.flatMap(reads)
      case _ => Nil
    })
    def asg(x: Xov, t: PExpr): List[Expr] = t match {
      case te: Expr =>
        val (w, v) = x.shift_var_term_back(te, false)
        if (w == x) writes(x) ++ reads(te) else writes(w) ++ reads(v)
      case _ => writes(x)
    }
    def submachine(proc: Proc): List[Expr] = calls.submachine(proc).toList.flatMap { m =>
      val written = m.decllist.find(_.declprocdecl.proc == proc).exists(_.declprocdecl.prog.asgvars.nonEmpty)
      asmownershiphierarchy.filter(_.ownee == m.name).map(o => if (written) writep(o.owner) else readp(o.owner))
    }
    def callaccesses(proc: Proc, apl: Apl): List[Expr] =
      apl.avalueparams.flatMap(reads) ++ apl.avarparams.flatMap(x => reads(x) ++ writes(x)) ++ apl.aoutparams.flatMap(writes) ++ submachine(proc)
    def assertion(fmas: List[Expr], bound: List[Xov]): List[PExpr] = {
      val fs = fmas.distinct.filterNot(_.free.exists(bound.contains))
      if (fs.isEmpty) Nil else List(Assert.mkgencutassertprog(FormulaFct.mk_t_f_conjunction(fs)))
    }
    def before(fmas: List[Expr], bound: List[Xov], p: PExpr): PExpr = ProgFct.mk_comp(assertion(fmas, bound) :+ p)
    def rec(pe: PExpr): PExpr = pe match {
      case Comp(p1, p2) => Comp(rec(p1), rec(p2))
      case Parasg1(asgs) => before(asgs.flatMap {
        case Asg(x, t) => asg(x, t)
        case Casg(x, t) => asg(x, t)
        case a => writes(a.vari)
      }, Nil, pe)
      case Call(proc, apl) => before(callaccesses(proc, apl), Nil, pe)
      case Bcall(proc, apl, cxp) => before(callaccesses(proc, apl) ++ reads(cxp), Nil, pe)
      case Atomic(mt, bxp, body) => before(reads(bxp), Nil, Atomic(mt, bxp, rec(body)))
      case ai: AnyIf => before(reads(ai.bxp), Nil, ai.AnyIf(ai.bxp, rec(ai.prog1), ai.optprog2.map(rec)))
      case aw: AnyWhile =>
        val fmas = reads(aw.bxp)
        before(fmas, Nil, aw.AnyWhile(aw.bxp, ProgFct.mk_comp(rec(aw.prog) :: assertion(fmas, Nil))))
      case let: AnyLet => before(let.vdl.flatMap(vd => reads(vd.term)), Nil, let.AnyLet(let.vdl, rec(let.prog)))
      case ch: AnyChoose =>
        before(reads(ch.simplebxp), ch.choosevl, ch.AnyChoose(ch.choosevl, ch.simplebxp, rec(ch.prog), rec(ch.prog2)))
      case fa: Forall => before(reads(fa.simplebxp), fa.forallvl, fa.mapsubprogs(rec))
      case Loop(body, cxp) => before(reads(cxp), Nil, Loop(rec(body), cxp))
      case Await(bxp) => before(reads(bxp), Nil, pe)
      case Exprprog(fma) => before(reads(fma), Nil, pe)
      case MatchProg(mvar, _) => before(reads(mvar), Nil, pe.asInstanceOf[Prog].mapsubprogs(rec))
      case ReturnProg(_, optexpr) => before(optexpr.toList.flatMap(reads), Nil, pe)
      case p: Prog => p.mapsubprogs(rec)
      case _ => pe
    }
    rec(prog)
  }
}

object Ownership {

  /** The flexible variables of an owner expression: the parameters of its ownership predicates. */
  def ownerPredicateParams(owner: Expr): List[Xov] = owner.free.filter(_.flexiblep)

  /** The type of the predicate of an owner field: thread id, the parameters before and after. */
  def ownerPredicateType(threadid: Xov, field: Expr): Type = {
    val tys = ownerPredicateParams(field).map(_.typ)
    Type.mkfuntype(threadid.typ :: tys ::: tys, GlobalSig.bool_type)
  }

  /** The type of the predicate of an ownee: as for its owner, then the guarded state before and after. */
  def owneePredicateType(threadid: Xov, owner: Expr, guardedstate: Xov): Type =
    owneePredicateType(threadid, owner, List(guardedstate))

  def owneePredicateType(threadid: Xov, owner: Expr, guardedstate: List[Xov]): Type = {
    val tys = ownerPredicateParams(owner).map(_.typ)
    val gtys = guardedstate.map(_.typ)
    Type.mkfuntype(threadid.typ :: tys ::: tys ::: gtys ::: gtys, GlobalSig.bool_type)
  }

  /** An ownee must be an access form (a state variable, possibly applied and selected). */
  def checkOwnee(ownee: Expr): Boolean = ownee.accessformp()
}
