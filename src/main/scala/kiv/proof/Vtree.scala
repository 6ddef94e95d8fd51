package kiv.proof

/**
 * A validated proof step: the conclusion, the subtrees (whose premises are the premises of the
 * step), the comment of the step and the number of premises.
 */
case class Vtree(override val concl: Seq, override val subtr: List[Tree], override val comment: Comment, premno: Int) extends Tree {
  override def vtreep = true
  override def setComment(com: Comment): Tree = copy(comment = com)
}
