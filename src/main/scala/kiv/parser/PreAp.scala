/*
 * An expression tree that applies the function expression fct to the argument list args.
 */
package kiv.parser

case class PreAp(fct: PreExpr, args: List[PreExpr]) extends PreExpr
