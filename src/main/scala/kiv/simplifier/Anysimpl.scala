package kiv.simplifier

import kiv.expr.{Expr, Xov}
import kiv.rewrite.SideConds
import kiv.util.KivType

/**
 * A simplifier or forward rule as stored at a leaf of the discrimination tree. The variables of
 * the stored rule are normalized: renlist holds the normalized variables and varlist, at the same
 * positions, the variables of the rule. acargs are the arguments of associative operations that
 * are matched modulo AC.
 */
abstract class Anysimpl extends KivType {
  def sideConds: SideConds
  def conditionlist: List[Expr]
  def toponlyp: Boolean
  def acargs: List[Expr]
  def varlist: List[Xov]
  def renlist: List[Xov]
  def csimprule: Csimprule
  def extravarlist: List[Xov]
  /** The result of the rule. */
  def predsimplfma: Expr
  /** The same rule with the normalized AC arguments and variables. */
  def setNormalized(acargs: List[Expr], varlist: List[Xov], renlist: List[Xov]): Anysimpl

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = csimprule.prep(container, pos, pe)
}
