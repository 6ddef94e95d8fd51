package kiv.rule

import kiv.expr.Expr
import kiv.proof.Goalinfo

/** The unfolded term and the goalinfos of the lemma premises the unfold rule added. */
case class PLUnfoldrestarg(unfoldterm: Expr, unfoldlemginfos: List[Goalinfo]) extends Rulerestarg
