package kiv.kivstate

import kiv.expr.Expr
import kiv.util.KivType

/** An induction hypothesis of a goal: its formula. */
case class Indhypinfo(indhypfma: Expr) extends KivType
