package kiv.dataasm.reductions

import kiv.dataasm.{Calls, ExprOwnedBy, InvariantExpression}
import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.{AnyChoose, AnyIf, AnyLet, AnyWhile, Annotated, Atomic, AtomicMoverType, BothMover, Call, Comp, Labeled3, NoMover,
  Opdeclaration0, Parasg1, Proc, Procdecl, Skip}
import kiv.signature.GlobalSig
import kiv.spec.DataASMReductionOption
import AtomicityInference._
import kiv.dataasm.reductions.{AtomicMoverType => Movers}

/**
 * The inference of atomic blocks for the reduction of a data ASM: the mover patterns say which
 * steps (atomic blocks, calls, reads, accesses to owned or local state) are movers of which type.
 */
class AtomicityInference(val moverPatterns: List[MoverPattern], val threadid: Xov,
                         val options: List[DataASMReductionOption]) {

  /** The inference for the declaration decl: its local variables (not in fullstate) belong to the thread. */
  def withLocalVariableOwnership(decl: Opdeclaration0, fullstate: List[Xov]): AtomicityInference = {
    val localvars = decl.declprocdecl.allvars.filterNot(x => fullstate.contains(x) || x == threadid)
    new AtomicityInference(moverPatterns ++ localvars.map(x => OwnershipMoverPattern(x, None)), threadid, options)
  }

  /** The variables that the thread owns: its local and ghost variables, and the thread id. */
  private lazy val ownedVars: List[Xov] = threadid :: moverPatterns.collect { case OwnershipMoverPattern(x: Xov, None) => x }

  /**
   * The mover type of a step that touches no state but the owned variables and reads of the
   * variables that read patterns name (the lowest of their types), if it does. Reads of the larger
   * expressions of read patterns are not told apart from other reads of their variables.
   */
  private def ownedMoverType(step: PExpr): Option[AtomicMoverType] = {
    val shared = (step.free ++ step.asgvars).distinct.filterNot(ownedVars.contains)
    // a call may touch any state of its callee
    if (step.get_procnames.nonEmpty) None
    else if (shared.isEmpty) Some(BothMover)
    else if (!step.asgvars.forall(ownedVars.contains)) None
    else {
      val reads = moverPatterns.collect { case r: ReadExpressionMoverPattern if shared.contains(r.expr) => r }
      if (shared.forall(x => reads.exists(_.expr == x))) Movers.greatest_lower_bound(reads.map(_.movertype))
      else None
    }
  }

  /**
   * A step of a sequence as an atomic block with its mover type: an atomic block (its type that
   * of a matching atomic pattern, or its own), a call (the type of its call pattern, or that of
   * the callee's final body if that is one unguarded atomic block), an assignment or skip (one
   * step); a step without calls that touches owned state only is a both mover. Other steps are
   * none.
   */
  private def asAtomic(step: PExpr, finaldecls: Map[Proc, Procdecl]): Option[Atomic] = {
    val owned = ownedMoverType(step)
    def strongest(mt: AtomicMoverType): AtomicMoverType = owned.map(Movers.least_upper_bound(mt, _)).getOrElse(mt)
    step match {
      case at @ Atomic(mt, guard, body) =>
        val patterntypes = moverPatterns.collect {
          case AtomicMoverPattern(a, t) if a == at || (a match { case Atomic(_, g, b) => g == guard && b == body; case _ => false }) => t
        }
        Some(Atomic(strongest(Movers.least_upper_bound(mt :: patterntypes).get), guard, body))
      case Call(proc, _) =>
        val mt = moverPatterns.collectFirst { case CallMoverPattern(`proc`, t) => t }.orElse(finaldecls.get(proc).map(_.prog) match {
          case Some(Atomic(t, guard, _)) if guard == GlobalSig.true_op => Some(t)
          case _ => None
        })
        mt.map(t => Atomic(t, GlobalSig.true_op, step))
      case Skip | _: Parasg1 => Some(Atomic(strongest(NoMover), GlobalSig.true_op, step))
      case _ => None
    }
  }

  /**
   * Combines adjacent steps of the sequences of prog into atomic blocks where their mover types
   * allow (right movers, then at most one non-mover, then left movers); the bodies of compound
   * programs are combined in the same way. A step that is combined with no other stays as it is,
   * but an atomic block gets its mover type.
   */
  private def combine(prog: PExpr, finaldecls: Map[Proc, Procdecl]): PExpr = {
    def rec(p: PExpr): PExpr = combine(p, finaldecls)
    prog match {
      case Comp(_, _) =>
        val groups = prog.flatten_comp.map(rec).foldLeft(List.empty[(PExpr, Option[Atomic], Int)]) { case (acc, step) =>
          val cur = asAtomic(step, finaldecls)
          acc match {
            case (_, Some(prev), n) :: rest if cur.isDefined =>
              Movers.combineAtomicSeq(prev, cur.get, threadid, true) match {
                case Some(combined) => (combined, Some(combined), n + 1) :: rest
                case None => (step, cur, 1) :: acc
              }
            case _ => (step, cur, 1) :: acc
          }
        }
        val steps = groups.reverse.map { case (step, _, _) => step }
        steps.reduceRight[PExpr](Comp(_, _))
      case ai: AnyIf => ai.AnyIf_noeqcheck(ai.bxp, rec(ai.prog1), ai.optprog2.map(rec))
      case aw: AnyWhile => aw.AnyWhile_noeqcheck(aw.bxp, rec(aw.prog))
      case let: AnyLet => let.AnyLet_noeqcheck(let.vdl, rec(let.prog))
      case choose: AnyChoose => choose.AnyChoose_noeqcheck(choose.choosevl, choose.simplebxp, rec(choose.prog), rec(choose.prog2))
      case Annotated(lb, annotation, assertions, Some(p)) => Annotated(lb, annotation, assertions, Some(rec(p)))
      case Labeled3(label, proc, action, substlist, Some(p)) => Labeled3(label, proc, action, substlist, Some(rec(p)))
      case at: Atomic => asAtomic(at, finaldecls).getOrElse(at)
      case _ => prog
    }
  }

  /** The program with its steps combined into atomic blocks as far as the mover types allow. */
  def inferAtomicBlocks(prog: PExpr, finaldecls: Map[Proc, Procdecl], calls: Calls): PExpr = combine(prog, finaldecls)

  /**
   * The program as one atomic block with the strongest mover type, if it can be made atomic and
   * is atomic already or a mover.
   */
  def inferIfAtomic(prog: PExpr): Option[PExpr] = asAtomic(combine(prog, Map()), Map()) match {
    case Some(at) if prog.isInstanceOf[Atomic] || at.movertype != NoMover => Some(at)
    case _ => None
  }
}

object AtomicityInference {

  /** A kind of step that is a mover. */
  abstract class MoverPattern {
    def movertype: AtomicMoverType
  }

  /** Atomic blocks matching atomic are movers of type movertype. */
  case class AtomicMoverPattern(atomic: PExpr, movertype: AtomicMoverType) extends MoverPattern

  /** Calls of proc are movers of type movertype. */
  case class CallMoverPattern(proc: Proc, movertype: AtomicMoverType) extends MoverPattern

  /** Reads of instances of expr (its variables bound by binding) are movers of type movertype. */
  case class ReadExpressionMoverPattern(expr: Expr, binding: Map[Xov, Xov], movertype: AtomicMoverType) extends MoverPattern

  /** Accesses to ownee while the thread owns it (by owner, or always without) are both movers. */
  case class OwnershipMoverPattern(ownee: Expr, owner: Option[Expr]) extends MoverPattern {
    def movertype: AtomicMoverType = BothMover
  }

  /** Reads of the invariant expressions are both movers: no step changes them. */
  def invariantMoverPattern(threadid: Option[Xov], invexprs: List[InvariantExpression]): List[MoverPattern] =
    invexprs.map(invexpr => ReadExpressionMoverPattern(invexpr.expr, invexpr.quantified.map(x => (x, x)).toMap, BothMover))

  /** Accesses to owned expressions while they are owned are both movers. */
  def ownershipMoverPattern(hierarchy: List[ExprOwnedBy]): List[MoverPattern] =
    hierarchy.map(owned => OwnershipMoverPattern(owned.ownee, Some(owned.owner)))

  /** Accesses to the ghost variable ghostvar are both movers. */
  def ownershipMoverPattern(ghostvar: Xov): List[MoverPattern] = List(OwnershipMoverPattern(ghostvar, None))
}
