/*
 * Declares an empty trait that only a Vdecl may mix in, with no members.
 */
package kiv.prog

import kiv.expr._

trait DefOpArgsVdecl { self: Vdecl =>
}
