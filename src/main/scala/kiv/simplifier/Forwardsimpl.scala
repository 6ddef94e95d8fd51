package kiv.simplifier

import kiv.expr.{Expr, Xov}
import kiv.rewrite.SideConds

/** A forward rule: when the side conditions and conditions hold, forwardfma is added to the sequent. */
case class Forwardsimpl(sideConds: SideConds,
                        conditionlist: List[Expr],
                        forwardfma: Expr,
                        acargs: List[Expr],
                        varlist: List[Xov],
                        renlist: List[Xov],
                        csimprule: Csimprule,
                        extravarlist: List[Xov]) extends Anysimpl {
  def toponlyp = false
  def predsimplfma: Expr = forwardfma
  def setNormalized(acargs: List[Expr], varlist: List[Xov], renlist: List[Xov]): Forwardsimpl =
    copy(acargs = acargs, varlist = varlist, renlist = renlist)
}
