/*
 * Declares an empty trait that only a Vdecl may mix in; it has no members.
 */
package kiv.prog

import kiv.expr._

trait DetermVdecl { self: Vdecl =>
}
