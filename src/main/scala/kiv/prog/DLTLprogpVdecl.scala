/*
 * Declares an empty trait that only a Vdecl may mix in; it adds no members.
 */
package kiv.prog

import kiv.expr._

trait DLTLprogpVdecl { self: Vdecl =>
}
