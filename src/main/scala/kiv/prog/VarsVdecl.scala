/*
 * Empty mixin for Vdecl, enforced by its self-type; it adds no members.
 */
package kiv.prog

import kiv.expr._

trait VarsVdecl { self: Vdecl =>
}
