package kiv.spec

import kiv.expr.{Type, Xov}
import kiv.util.KivType

/**
 * What a recursive definition defines: an operation (DefOp) or the equality of a type (DefEq).
 */
abstract class AnyDefOp extends KivType {
  def typ: Type
  def apply_morphism(morph: Morphism): AnyDefOp
  /** what the defined operation becomes under the mapping (several for a sort mapped to a tuple) */
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[AnyDefOp]
}
