/*
 * Self-typed to Devinfo, so only a Devinfo can extend it; it adds no members.
 */
package kiv.lemmabase

import kiv.kivstate.Devinfo

trait CopyLemmaDevinfo { self: Devinfo =>
}
