package kiv.dataasm.assertions

import kiv.expr.Expr
import kiv.spec.LabelRange

/** The assertion of kind typ that holds at the labels of labelRange. */
case class LabelRangedAssertion(typ: LockTyp.Value, assertion: Expr, labelRange: LabelRange)
