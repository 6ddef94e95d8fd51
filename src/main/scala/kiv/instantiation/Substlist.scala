package kiv.instantiation

import kiv.expr.{AllvarsSubstlist, Expr, Xov}

/** A substitution: the terms sutermlist for the variables suvarlist (same length, same order). */
@SerialVersionUID(123L)
case class Substlist(suvarlist: List[Xov], sutermlist: List[Expr]) extends AllvarsSubstlist
