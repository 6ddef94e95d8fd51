package kiv.dataasm

import kiv.expr.{Expr, Op}
import kiv.util.KivType

/** A state field of owner type, with the predicate that abbreviates its guarantee, if any. */
case class OwnershipField(field: Expr, predicate: Option[Op]) extends KivType
