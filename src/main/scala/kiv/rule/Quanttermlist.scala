package kiv.rule

import kiv.expr.Expr

/** The terms to instantiate the quantified variables with. */
case class Quanttermlist(override val thequanttermlist: List[Expr]) extends Quantinput {
  override def quanttermlistp(): Boolean = true
}
