/*
 * PatExpr mixin trait; it declares no members.
 */
package kiv.mvmatch

trait CompApplyPatMatchPatExpr { self: PatExpr =>
}
