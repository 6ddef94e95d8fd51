/*
 * Declares an empty trait, self-typed on PAp, that adds no members.
 */
package kiv.expr

trait SubstTermPAp { self: PAp =>
}
