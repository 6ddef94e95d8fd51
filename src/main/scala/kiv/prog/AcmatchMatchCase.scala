/*
 * An empty mixin for MatchCase; its self type allows mixing only into MatchCase.
 */
package kiv.prog

import kiv.expr._

trait AcmatchMatchCase { self: MatchCase =>
}
