/*
 * Maps one variable to a list of variables; toPair gives it as a map entry.
 */
package kiv.spec

import kiv.expr.Xov

case class Varmap(override val vari: Xov, override val mapvarlist: List[Xov], comment: String) extends Symmap {
  override def varmapp: Boolean = true
  def toPair: (Xov, List[Xov]) = (vari, mapvarlist)
}
