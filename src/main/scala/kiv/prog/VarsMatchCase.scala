/*
 * Empty mixin that its self-type restricts to MatchCase; it adds no members.
 */
package kiv.prog

import kiv.expr._

trait VarsMatchCase { self: MatchCase =>
}
