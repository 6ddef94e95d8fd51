/*
 * Declares an empty trait that only a MatchCase may mix in; it adds nothing.
 */
package kiv.prog

import kiv.expr._

trait FreeMatchCase { self: MatchCase =>
}
