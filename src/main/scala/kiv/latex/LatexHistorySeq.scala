/*
 * An empty trait whose self-type lets only Seq mix it in.
 */
package kiv.latex

import kiv.proof.Seq

trait LatexHistorySeq {
  self: Seq =>
}
