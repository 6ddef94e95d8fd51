package kiv.simplifier

import kiv.expr.{Expr, Xov}
import kiv.rewrite.SideConds

/**
 * A rewrite rule: under the side conditions and conditions, predcomplexfma is replaced by
 * predsimplfma. toponlyp restricts it to top-level formulas. forbiddenextravarsinst and
 * cyclicmatch guard rules with extra variables against instantiations that rewrite a term into
 * itself.
 */
case class Predsimpl(sideConds: SideConds,
                     conditionlist: List[Expr],
                     predcomplexfma: Expr,
                     predsimplfma: Expr,
                     toponlyp: Boolean,
                     acargs: List[Expr],
                     varlist: List[Xov],
                     renlist: List[Xov],
                     csimprule: Csimprule,
                     extravarlist: List[Xov],
                     hasExtraVars: Boolean,
                     forbiddenextravarsinst: Option[List[Expr]],
                     cyclicmatch: Option[(List[(Xov, Expr)], Boolean)]) extends Anysimpl {
  def setNormalized(acargs: List[Expr], varlist: List[Xov], renlist: List[Xov]): Predsimpl =
    copy(acargs = acargs, varlist = varlist, renlist = renlist)
}
