/*
 * PatExpr mixin trait; it declares no members.
 */
package kiv.mvmatch

trait CompPatMatchingPatExpr { self: PatExpr =>
}
