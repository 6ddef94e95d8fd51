/*
 * The termination criterion that has no fields and no condition.
 */
package kiv.spec

case object NoTerminationCriterion extends TerminationCriterion
