package kiv.dataasm.reductions

import kiv.dataasm.assertions.AssertionUtils
import kiv.expr.{PExpr, Xov}
import kiv.prog.LabelOptions.LabelOptions
import kiv.prog.Proc

/** The labelling of the programs of reduced declarations. */
object ProgLabelling {

  /**
   * The prefix that all labels of prog share when their trailing digits are removed (l for the
   * labels l1, l2, l10), if prog has labels and there is one such prefix.
   */
  def findUniqueLabelPrefix(prog: PExpr): Option[String] = {
    val prefixes = AssertionUtils.getLabels(prog, Set[String]()).map(_.reverse.dropWhile(_.isDigit).reverse)
    if (prefixes.size == 1 && prefixes.head.nonEmpty) Some(prefixes.head) else None
  }

  /** The program of procedure proc (with the variables vars) labelled anew with prefix, as lbloptions say. */
  def labelProg(prog: PExpr, prefix: String, proc: Proc, vars: List[Xov], lbloptions: LabelOptions): PExpr = ???
}
