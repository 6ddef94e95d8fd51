/*
 * An empty trait whose self-type lets only Tree mix it in.
 */
package kiv.latex

import kiv.proof.Tree

trait LatexHistoryTree {
  self: Tree =>
}
