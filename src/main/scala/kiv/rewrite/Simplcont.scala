/*
 * A continuation holding the rules whose patterns end here, empty without rules.
 */
package kiv.rewrite

import kiv.simplifier.Anysimpl

case class Simplcont(simpllist: List[Anysimpl]) extends Cont {
  override def simplcontp = true
  def emptycontp: Boolean = simpllist.isEmpty
}
