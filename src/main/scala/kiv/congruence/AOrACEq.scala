/*
 * Pairs a function expression with its A or AC rewrite rule.
 */
package kiv.congruence

import kiv.expr.Expr

sealed abstract class AOrACEq
final case class AEq(fct: Expr, rule: ARewrites.ARewriteRule) extends AOrACEq
final case class ACEq(fct: Expr, rule: ACRewrites.ACRewriteRule) extends AOrACEq
