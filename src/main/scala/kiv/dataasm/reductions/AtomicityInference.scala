package kiv.dataasm.reductions

import kiv.dataasm.{Calls, ExprOwnedBy, InvariantExpression}
import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.{AtomicMoverType, BothMover, Opdeclaration0, Proc, Procdecl}
import kiv.spec.DataASMReductionOption
import AtomicityInference._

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

  /** The program with its steps combined into atomic blocks as far as the mover types allow. */
  def inferAtomicBlocks(prog: PExpr, finaldecls: Map[Proc, Procdecl], calls: Calls): PExpr = ???

  /** The program as one atomic block with the strongest mover type, if it can be made atomic. */
  def inferIfAtomic(prog: PExpr): Option[PExpr] = ???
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
