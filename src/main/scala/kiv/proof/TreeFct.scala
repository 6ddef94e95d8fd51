package kiv.proof

/** Functions on proof trees. */
object TreeFct {
  /**
   * Splits the goalinfos of a tree's premises (in premise order) into one list per subtree, each
   * as long as that subtree's number of premises.
   */
  def divide_goalinfos(subtr: List[Tree], ginfos: List[Goalinfo]): List[List[Goalinfo]] =
    subtr match {
      case Nil => Nil
      case t :: rest =>
        val (mine, others) = ginfos.splitAt(t.premno)
        mine :: divide_goalinfos(rest, others)
    }
}
