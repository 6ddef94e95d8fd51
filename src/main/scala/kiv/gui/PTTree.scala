package kiv.gui

import kiv.proof.{Comment, Seq}

/**
 * A tree that the painter can draw (the proof trees, see kiv.proof.Tree): a sequent (seqp) is an
 * open premise; any other node has a conclusion, subtrees, a comment saying how it was made and
 * possibly a validation tree.
 */
trait PTTree {
  def seqp: Boolean
  def premno: Int
  def subtr: List[PTTree]
  def comment: Comment
  def concl: Seq
  def valtree: PTTree

  /** The number of nodes of the tree (each node has a sequent). */
  def ptnodecount: Int = if (seqp) 1 else 1 + subtr.map(_.ptnodecount).sum
}
