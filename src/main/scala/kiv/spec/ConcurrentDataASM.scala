package kiv.spec

import kiv.dataasm.{ASMOwnedBy1, ExprOwnedBy, InvariantExpression, OwnerSort, OwnershipField}
import kiv.expr.{Expr, NamedExpr}

/**
 * A concurrent data ASM: whether it is final, its named invariants (with their theorems), rely,
 * guarantee, idle predicate (and the one established by a reduction), termination criterion,
 * atomic guards, the owner sort with the ownership fields and hierarchies, and the invariant
 * expressions (and the ones established).
 */
case class ConcurrentDataASM(override val isFinal: Boolean, invariants: List[NamedExpr], theoryname: List[Theorem], rely: Expr,
                             guarantee: Expr, override val idle: Expr, override val establishedIdle: Expr,
                             override val terminationCriterion: TerminationCriterion, override val atomicguards: List[Expr],
                             override val owner: Option[OwnerSort], override val ownershipfields: List[OwnershipField],
                             override val exprownershiphierarchy: List[ExprOwnedBy],
                             override val establishedexprownershiphierarchy: List[ExprOwnedBy],
                             override val asmownershiphierarchy: List[ASMOwnedBy1],
                             override val invariantexpressions: List[InvariantExpression],
                             override val establishedInvariantExpressions: List[InvariantExpression]) extends DataASMType {
  override def isConcurrent: Boolean = true
  def apply_morphism(morphism: Morphism): DataASMType = {
    def mo(e: Expr) = e.apply_morphism(morphism)
    copy(invariants = invariants.map(ne => NamedExpr(ne.name, mo(ne.expr))), rely = mo(rely), guarantee = mo(guarantee),
         idle = mo(idle), establishedIdle = mo(establishedIdle), terminationCriterion = terminationCriterion.apply_morphism(morphism),
         atomicguards = atomicguards.map(mo))
  }
}
