package kiv.prog

import kiv.expr.Expr
import kiv.spec.LabelRange

/**
 * Labelled operations of an automaton specification together with the invariants that hold at
 * their label ranges.
 */
case class LabOpdeclsWithAssertions(labopdecllist: List[LabOpdecl], labinvariants: List[(List[LabelRange], Expr)])
