/*
 * An empty trait that can only be mixed into PAp; it adds no members.
 */
package kiv.expr

trait PrecalltocallPAp { self: PAp =>
}
