/*
 * An empty trait that can only be mixed into PExpr; it adds no members.
 */
package kiv.expr

trait FreePExprOld { self: PExpr =>
}
