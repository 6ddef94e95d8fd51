package kiv.proof

/** A proof step validated by another proof tree (valttree). */
case class Ttree(override val concl: Seq, override val subtr: List[Tree], override val valttree: Tree,
                 override val comment: Comment, premno: Int) extends Tree {
  override def ttreep = true
  override def setComment(com: Comment): Tree = copy(comment = com)
}
