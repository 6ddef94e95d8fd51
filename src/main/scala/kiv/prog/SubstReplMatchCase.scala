/*
 * Empty trait that only MatchCase can mix in, through its self type.
 */
package kiv.prog

import kiv.expr._

trait SubstReplMatchCase { self: MatchCase =>
}
