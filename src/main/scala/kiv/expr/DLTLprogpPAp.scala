/*
 * A procedure application passes DLp and seqprogp only when its function and all its arguments
 * pass DLp.
 */
package kiv.expr

trait DLTLprogpPAp { self: PAp =>
  def DLp: Boolean = pfct.DLp && ptermlist.forall(_.DLp)
  def seqprogp: Boolean = DLp
}
