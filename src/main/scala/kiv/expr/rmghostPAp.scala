/*
 * An empty trait whose self-type lets only a PAp mix it in.
 */
package kiv.expr

trait rmghostPAp { self: PAp =>
}
