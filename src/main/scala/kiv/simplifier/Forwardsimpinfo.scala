package kiv.simplifier

import kiv.expr.Expr
import kiv.rewrite.Forwardrules
import kiv.util.KivType

/** The forward rules of a simplifier run and the formulas that were forwarded already. */
case class Forwardsimpinfo(theforwardrules: Forwardrules, alreadyforwardedfmas: List[Expr]) extends KivType

object Forwardsimpinfo {
  def empty_forwardsimpinfo(simpstuff: Datasimpstuff): Forwardsimpinfo = Forwardsimpinfo(simpstuff.forwardrules, Nil)
}
