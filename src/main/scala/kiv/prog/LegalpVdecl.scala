/*
 * A trait with no members; its self type lets only Vdecl types mix it in.
 */
package kiv.prog

import kiv.expr._

trait LegalpVdecl { self: Vdecl =>
}
