package kiv.proof

/**
 * A proof step validated by a boolean function on the conclusion and the premises (a decision
 * procedure step).
 */
case class Btree(override val concl: Seq, override val subtr: List[Tree], override val valbtree: (Seq, List[Seq]) => Boolean,
                 override val comment: Comment, premno: Int) extends Tree {
  override def btreep = true
  override def setComment(com: Comment): Tree = copy(comment = com)
}
