/*
 * Mutable global flags switch debug printing and assertions on or off.
 */
package kiv.congruence

import scala.annotation.elidable

object CongruenceDevUtils {
  var enableAssertions = true
  var detailedLog = true

  /**
   * Level 2000 is ASSERTION, so compiling with -Xelide-below above it removes these calls.
   */
  @inline @elidable(2000)
  def logCC(message: => String) = if (detailedLog) println(message)
  @inline @elidable(2000)
  def assertCC(assertion: => Boolean, message: => String = "") = if (enableAssertions) assert(assertion, message)
}
