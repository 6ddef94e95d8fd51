/*
 * A singleton formula location that reports itself as the right side.
 */
package kiv.rule

/** The succedent. */
case object Rightloc extends Fmaloc {
  /**
   * Always true for this object.
   */
  override def rightlocp(): Boolean = true
}
