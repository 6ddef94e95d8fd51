package kiv.simplifier

import kiv.expr.Expr
import kiv.util.KivType

/** The result of simplifying one formula against a structured sequent. */
abstract class Anystructsimpfmares extends KivType {
  def sffma: Expr
  def sfusedrules: List[Csimprule]
}
