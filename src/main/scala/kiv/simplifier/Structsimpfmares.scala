package kiv.simplifier

import kiv.expr.Expr

/** The simplified formula and the rules used for it. */
case class Structsimpfmares(sffma: Expr, sfusedrules: List[Csimprule]) extends Anystructsimpfmares
