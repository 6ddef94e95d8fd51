package kiv.spec

import kiv.expr.{Expr, TyOv, Type}
import kiv.util.KivType

/**
 * What a sort with type parameters typevars is mapped to: the tuple of types maptypelist, with
 * the restriction and the equality of the mapping (true_op if none).
 */
case class MappedSort(typevars: List[TyOv], maptypelist: List[Type], restrexpr: Expr, eqexpr: Expr) extends KivType {
  /** without restriction and equality */
  def isSimple: Boolean = (restrexpr == kiv.signature.GlobalSig.true_op) && (eqexpr == kiv.signature.GlobalSig.true_op)
}
