/*
 * Empty trait that only Vdecl can mix in, through its self type.
 */
package kiv.prog

import kiv.expr._

trait RemnumexprVdecl { self: Vdecl =>
}
