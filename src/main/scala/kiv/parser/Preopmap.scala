/*
 * Maps the operation op to the expression rhs, keeping both text locations.
 */
package kiv.parser

import kiv.expr.Op

case class Preopmap(op: Op, locoriginal: Location, rhs: PreExpr, locrenamed: Location, comment: StringAndLocation) extends PreSymmap
