/*
 * Renames one variable; as a symbol map, it becomes a one-element Varmap.
 */
package kiv.spec

import kiv.expr.Xov

case class Varren(override val vari: Xov, override val renvar: Xov, comment: String = "") extends Symren {
  override def varrenp: Boolean = true
  def symrentosymmap: Symmap = Varmap(vari, List(renvar), comment)
}
