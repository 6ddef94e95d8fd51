/*
 * Self-typed to SpeclemmabaseList, so only that type can extend it; it adds no members.
 */
package kiv.lemmabase

trait BeginProofSpeclemmabaseList { this: SpeclemmabaseList =>
}
