/*
 * Holds no members; its self-type lets only a Tree mix it in.
 */
package kiv.command

import kiv.proof.Tree

trait ShowSeqTree {
  self: Tree =>
}
