package kiv.proof

import kiv.expr.Expr

/** Constructor functions for sequents and proof trees. */
object TreeConstrs {
  def mkseq(ant: List[Expr], suc: List[Expr]): Seq = Seq(ant, suc)

  /** A proof step with conclusion concl and the given subtrees; its premises are theirs. */
  def mkvtree(concl: Seq, subtr: List[Tree], comment: Comment): Vtree =
    Vtree(concl, subtr, comment, subtr.map(_.premno).sum)

  def mkbtree(concl: Seq, subtr: List[Tree], valbtree: (Seq, List[Seq]) => Boolean, comment: Comment): Btree =
    Btree(concl, subtr, valbtree, comment, subtr.map(_.premno).sum)

  def mkttree(concl: Seq, subtr: List[Tree], valttree: Tree, comment: Comment): Ttree =
    Ttree(concl, subtr, valttree, comment, subtr.map(_.premno).sum)
}
