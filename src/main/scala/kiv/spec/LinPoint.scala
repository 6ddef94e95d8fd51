package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.util.KivType

/**
 * A linearization point at label `label`: the test under which it linearizes, the nondeterministic
 * parameters it chooses, and whether the abstract operation is read only.
 */
case class LinPoint(label: String, test: Expr, nondetparams: List[Xov], readonly: Boolean) extends KivType
