/*
 * Declares an empty trait, self-typed on PExpr, that adds no members.
 */
package kiv.expr

trait ReadvarsPExpr { self: PExpr =>
}
