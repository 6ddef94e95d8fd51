/*
 * A termination criterion holding one predicate, pred, shaped like PreDeadlockFreedom.
 */
package kiv.parser

case class PreLockFreedom(pred: PreExpr) extends PreTerminationCriterion
