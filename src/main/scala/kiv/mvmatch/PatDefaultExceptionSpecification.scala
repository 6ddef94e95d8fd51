package kiv.mvmatch

import kiv.expr.ExprorPatExpr

/** The default exception specification in patterns: the formula (pattern) patfma must hold. */
@SerialVersionUID(123L)
case class PatDefaultExceptionSpecification(patfma: ExprorPatExpr) extends PatExceptionSpecification
