package kiv.proofreuse

import kiv.expr.Xov
import kiv.proof.Seq

/**
 * The renaming of variables from an old proof to the new goal (old variables, new variables),
 * kept up to date while a proof is replayed.
 */
object AdjustRenaming {
  /**
   * Pairs each old variable with a new one: the new variable of the same name, else the next
   * unused new variable of the same type, else the old variable itself.
   */
  private def pair_vars(olds: List[Xov], news: List[Xov]): (List[Xov], List[Xov]) = {
    val (_, pairs) = olds.foldLeft((news.filterNot(n => olds.exists(_.xovsym == n.xovsym)), List[(Xov, Xov)]())) {
      case ((free, acc), old) =>
        news.find(_.xovsym == old.xovsym) match {
          case Some(nw) => (free, (old, nw) :: acc)
          case None => free.find(_.typ == old.typ) match {
            case Some(nw) => (free.filterNot(_ == nw), (old, nw) :: acc)
            case None => (free, (old, old) :: acc)
          }
        }
    }
    pairs.reverse.unzip
  }

  /** The renaming of the variables of the old conclusion to those of the new theorem. */
  def init_renaming(oldconcl: Seq, theorem: Seq): (List[Xov], List[Xov]) = pair_vars(oldconcl.free, theorem.free)

  /**
   * The renaming for a premise, from the renaming for the conclusion of the step: the variables
   * that the old premise brought in are paired with those that the new premise brought in.
   */
  def adjust_optren(oldconcl: Seq, oldpremconcl: Seq, optren: Option[(List[Xov], List[Xov])], newconcl: Seq,
                    newprem: Seq): Option[(List[Xov], List[Xov])] = optren.map { case (olds, news) =>
    val oldfree = oldconcl.free
    val newfree = newconcl.free
    val oldadded = oldpremconcl.free.filterNot(v => oldfree.contains(v) || olds.contains(v))
    val newadded = newprem.free.filterNot(v => newfree.contains(v) || news.contains(v))
    val (olds1, news1) = pair_vars(oldadded, newadded)
    (olds ::: olds1, news ::: news1)
  }
}
