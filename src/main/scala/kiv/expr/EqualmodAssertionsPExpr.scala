/*
 * An empty trait; its self-type lets only PExpr mix it in.
 */
package kiv.expr

trait EqualmodAssertionsPExpr { self: PExpr =>
}
