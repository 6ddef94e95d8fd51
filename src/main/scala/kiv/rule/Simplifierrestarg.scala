package kiv.rule

import kiv.expr.Expr
import kiv.proof.Goalinfo

/**
 * The simplifier's goalinfos of the lemma premises, the formulas it forwarded and the goalinfo of
 * the simplified goal.
 */
case class Simplifierrestarg(simpusedlems: List[Goalinfo], simpfwdfmas: List[Expr], simpginfo: Goalinfo) extends Rulerestarg
