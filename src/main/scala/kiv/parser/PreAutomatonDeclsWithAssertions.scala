/*
 * Groups an automaton specification's declarations with their label-ranged invariant expressions
 * and their keyword tokens.
 */
package kiv.parser

import kiv.util.KivType

case class PreAutomatonDeclsWithAssertions(tokens: List[StringAndLocation], preAutomatonDecls: List[PreAutomatonDeclaration], prelabinvariants: List[PreLabExpr]) extends KivType with SourceLocation
