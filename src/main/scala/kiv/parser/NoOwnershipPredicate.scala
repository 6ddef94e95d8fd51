/*
 * A single shared OwnershipPredicate instance that adds no members of its own.
 */
package kiv.parser

object NoOwnershipPredicate extends OwnershipPredicate
