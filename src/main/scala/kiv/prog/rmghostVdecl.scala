/*
 * Empty mixin; its self-type lets only a Vdecl mix it in.
 */
package kiv.prog

import kiv.expr._

trait rmghostVdecl { self: Vdecl =>
}
