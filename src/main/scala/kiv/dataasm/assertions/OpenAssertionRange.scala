package kiv.dataasm.assertions

import kiv.expr.Expr

/**
 * An equality assertion that holds from startLabel on until one of its variables changes (at most
 * up to maxLabel): its global and local variables; correctStartLabel says the assertion starts
 * at startLabel itself, not at the label after it.
 */
case class OpenAssertionRange(assertionExpression: Expr, globalVars: List[Expr], localVars: List[Expr], startLabel: String,
                              correctStartLabel: Boolean, maxLabel: Option[String])
