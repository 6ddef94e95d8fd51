package kiv.proof

/**
 * A tree of plain nodes that is no proof (e.g. the rule statistics); it is painted like a proof
 * tree. It has no conclusion of its own, and each leaf counts as one premise.
 */
case class Ntree[T](ntreenode: T, override val subtr: List[Ntree[T]], override val comment: Comment) extends Tree {
  def concl: Seq = Seq.null_seq
  def premno: Int = if (subtr.isEmpty) 1 else subtr.map(_.premno).sum
  override def setComment(com: Comment): Tree = copy(comment = com)
}
