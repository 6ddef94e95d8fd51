/*
 * Ownership predicate named only by a symbol, from "generated predicate p".
 */
package kiv.parser

case class GeneratedOwnershipPredicate(predSymbol: Symbol) extends OwnershipPredicate
