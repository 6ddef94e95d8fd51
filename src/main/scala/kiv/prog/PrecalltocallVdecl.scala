/*
 * Declares an empty trait that only a Vdecl may mix in; it defines nothing.
 */
package kiv.prog

import kiv.expr._

trait PrecalltocallVdecl { self: Vdecl =>
}
