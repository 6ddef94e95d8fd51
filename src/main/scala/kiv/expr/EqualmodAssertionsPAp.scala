/*
 * An empty trait; its self-type lets only PAp mix it in.
 */
package kiv.expr

trait EqualmodAssertionsPAp { self: PAp =>
}
