/*
 * Mapping target that is an expression, typed by its own type.
 */
package kiv.module

import kiv.expr.{Expr, Type}
import kiv.signature.Currentsig

case class Isexpr(override val expr: Expr) extends Exprorproc {
  override def isexprp: Boolean = true
  /**
   * For a function type (s1, s2) → t the arguments are [s1, s2] and the result [t]; otherwise
   * there are no arguments and the result is the type itself.
   */
  def argtypelist: List[Type] = if (expr.typ.funtypep) expr.typ.typelist else Nil
  def tartypelist: List[Type] = List(if (expr.typ.funtypep) expr.typ.typ else expr.typ)
  /**
   * Only a closed expression has a type list.
   */
  def typelist_of_eop: Option[List[Type]] = if (expr.free.isEmpty) Some(List(expr.typ)) else None
  def cursig(sht: Currentsig): Currentsig = expr.cursig(sht)
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = expr.prep(container, pos, pe)
}
