/*
 * Integer literal with its candidate types typs; _loc returns loc unchanged.
 */
package kiv.parser

import kiv.expr.Type

case class PreNumint(numint: BigInt, typs: List[Type], loc: Location) extends PreExpr {
  def _loc: Location = loc
}
