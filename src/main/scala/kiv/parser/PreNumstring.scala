/*
 * String literal with its type typ; _loc returns loc unchanged.
 */
package kiv.parser

import kiv.expr.Type

case class PreNumstring(numstring: String, typ: Type, loc: Location) extends PreExpr {
  def _loc: Location = loc
}
