/*
 * An empty trait whose self-type lets only a PExpr mix it in.
 */
package kiv.expr

trait rmghostPExpr { self: PExpr =>
}
