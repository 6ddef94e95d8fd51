/*
 * An empty trait, mixable only into PAp by its self-type, adding no members.
 */
package kiv.expr

trait FreePAp { self: PAp =>
}
