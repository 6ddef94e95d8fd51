/*
 * Ownership predicate given as an existing operation, from "with predicate p".
 */
package kiv.parser

case class GivenOwnershipPredicate(predicate: PreOp) extends OwnershipPredicate
