/*
 * Substitution of terms for vars, kept as two parallel lists.
 */
package kiv.parser

import kiv.util.KivType

case class PreSubstlist(vars: List[PreXov], terms: List[PreExpr]) extends KivType with SourceLocation
