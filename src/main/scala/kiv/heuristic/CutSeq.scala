package kiv.heuristic

import kiv.expr.Expr
import kiv.proof.Seq

/** Functions of the cut heuristic on sequents. */
trait CutSeq {
  self: Seq =>

  /**
   * The atomic expressions (atomic formulas and the terms in them) of the sequent, with the
   * number of their occurrences.
   */
  def cutExprsOfSeq: Map[Expr, Int] = {
    var counts = Map.empty[Expr, Int]
    def add(e: Expr): Unit = counts = counts.updated(e, counts.getOrElse(e, 0) + 1)
    def walk(e: Expr): Unit =
      if (e.negp) walk(e.fma)
      else if (e.conp || e.disp || e.impp || e.equivp) { walk(e.fma1); walk(e.fma2) }
      else if (e.app) { add(e); e.termlist.foreach(walk) }
      else if (e.xovp || e.constp) add(e)
    (ant ::: suc).foreach(walk)
    counts
  }
}
