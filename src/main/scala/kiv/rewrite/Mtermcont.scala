/*
 * A continuation that only indexes further terms, empty when its index is.
 */
package kiv.rewrite

case class Mtermcont(mterm: Mterm) extends Cont {
  override def mtermcontp = true
  def emptycontp: Boolean = mterm.emptymtermp
}
