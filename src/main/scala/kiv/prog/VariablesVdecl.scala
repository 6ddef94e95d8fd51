/*
 * Empty mixin that its self-type restricts to Vdecl; it adds no members.
 */
package kiv.prog

import kiv.expr._

trait VariablesVdecl { self: Vdecl =>
}
