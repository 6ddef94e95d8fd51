/*
 * Empty mixin whose self type limits it to expression patterns.
 */
package kiv.mvmatch

trait PatConstrsExpr { self: PatExpr =>
}
