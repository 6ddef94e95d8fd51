package kiv.spec

import kiv.expr.{Expr, NamedExpr}
import kiv.util.KivType

/**
 * The type of a data ASM: sequential or concurrent, with its named invariants and its rely
 * condition.
 */
abstract class DataASMType extends KivType {
  def invariants: List[NamedExpr]
  def rely: Expr
  def isConcurrent: Boolean = false
  def apply_morphism(morphism: Morphism): DataASMType
}
