/*
 * A termination criterion holding a single predicate expression, pred, shaped like PreLockFreedom.
 */
package kiv.parser

case class PreDeadlockFreedom(pred: PreExpr) extends PreTerminationCriterion
