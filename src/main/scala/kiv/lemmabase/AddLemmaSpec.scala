/*
 * Self-typed to Spec, so only a Spec can extend it; it adds no members.
 */
package kiv.lemmabase

import kiv.spec.Spec

trait AddLemmaSpec { self: Spec =>
}
