/*
 * An empty mixin for Vdecl; its self type allows mixing only into Vdecl.
 */
package kiv.prog

import kiv.expr._

trait BoundVdecl { self: Vdecl =>
}
