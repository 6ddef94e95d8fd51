/*
 * Self-typed to Tree, so only a Tree can extend it; it adds no members.
 */
package kiv.lemmabase

import kiv.proof.Tree

trait BeginProofTree { self: Tree =>
}
