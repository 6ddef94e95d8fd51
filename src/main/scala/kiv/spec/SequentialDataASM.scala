package kiv.spec

import kiv.expr.{Expr, NamedExpr}

/**
 * A sequential data ASM: its named invariants, the theorems that state them, its rely and its
 * guarantee.
 */
case class SequentialDataASM(invariants: List[NamedExpr], theoryname: List[Theorem], rely: Expr, guarantee: Expr) extends DataASMType {
  /** its operations are atomic steps (a refinement or a concurrent ASM may use it as it is) */
  override def isFinal: Boolean = true
  def apply_morphism(morphism: Morphism): DataASMType =
    SequentialDataASM(invariants.map(ne => NamedExpr(ne.name, ne.expr.apply_morphism(morphism))), theoryname,
      rely.apply_morphism(morphism), guarantee.apply_morphism(morphism))
}
