package kiv.spec

import kiv.dataasm.{ASMOwnedBy1, ExprOwnedBy, InvariantExpression, OwnerSort, OwnershipField}
import kiv.expr.{Expr, NamedExpr, Xov}
import kiv.signature.GlobalSig
import kiv.util.KivType

/**
 * The type of a data ASM: sequential or concurrent, with its named invariants, the theorems
 * that state them, its rely and its (explicit) guarantee. The members about concurrency
 * (idle, termination, atomic guards, ownership) and about what a reduction has established
 * default to the sequential case.
 */
abstract class DataASMType extends KivType {
  def invariants: List[NamedExpr]
  def theoryname: List[Theorem]
  def rely: Expr
  def guarantee: Expr
  def apply_morphism(morphism: Morphism): DataASMType

  def isConcurrent: Boolean = false
  def isFinal: Boolean = false
  def explicitGuarantee: Expr = guarantee
  def establishedGuarantee: Expr = GlobalSig.true_op
  def idle: Expr = GlobalSig.true_op
  def establishedIdle: Expr = GlobalSig.true_op
  def terminationCriterion: TerminationCriterion = NoTerminationCriterion
  def atomicguards: List[Expr] = Nil
  def owner: Option[OwnerSort] = None
  def ownershipfields: List[OwnershipField] = Nil
  def exprownershiphierarchy: List[ExprOwnedBy] = Nil
  def establishedexprownershiphierarchy: List[ExprOwnedBy] = Nil
  def asmownershiphierarchy: List[ASMOwnedBy1] = Nil
  def invariantexpressions: List[InvariantExpression] = Nil
  def establishedInvariantExpressions: List[InvariantExpression] = Nil
  def establishedInvariants: List[NamedExpr] = Nil

  def invariantExprs: List[Expr] = invariants.map(_.expr)
  def establishedInvariantExprs: List[Expr] = establishedInvariants.map(_.expr)
  def invariantExists(name: String): Boolean = invariants.exists(_.name == name)
  def establishedInvariantExists(name: String): Boolean = establishedInvariants.exists(_.name == name)

  /** nothing has been established by a reduction */
  def nothingEstablished: Boolean =
    establishedInvariants.isEmpty && establishedGuarantee == GlobalSig.true_op && establishedIdle == GlobalSig.true_op &&
      establishedexprownershiphierarchy.isEmpty && establishedInvariantExpressions.isEmpty
}

object DataASMType {
  /**
   * The guarantee (over unprimed and primed state) as a formula about a step (of the thread
   * threadid). A guarantee λ t. g of a thread t is g for the thread threadid, or without one the
   * step of some thread, ∃ t. g; any other guarantee is a step formula already.
   */
  def toStepFormula(guarantee: Expr, threadid: Option[Xov]): Expr = (guarantee, threadid) match {
    case (kiv.expr.Lambda(List(t), g), Some(tid)) => g.subst(List(t), List(tid), false, false)
    case (kiv.expr.Lambda(vl, g), None) => kiv.expr.Ex(vl, g)
    case _ => guarantee
  }
}
