/*
 * Declares an empty trait that only a MatchCase may mix in, without any members.
 */
package kiv.prog

import kiv.expr._

trait FreeMatchCaseOld { self: MatchCase =>
}
