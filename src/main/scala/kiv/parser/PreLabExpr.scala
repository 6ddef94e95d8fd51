package kiv.parser

import kiv.spec.LabelRange
import kiv.util.KivType

/** An expression that holds at the given label ranges. */
case class PreLabExpr(labels: List[LabelRange], preexpr: PreExpr) extends KivType with SourceLocation
