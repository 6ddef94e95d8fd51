package kiv.mvmatch

import kiv.tl.Tlseq

/** Pattern of a temporal logic sequent: environment and formula. */
case class PatTlseq(pattlseq_env: PatExpr, pattlseq_expr: PatExpr) extends Pat[Tlseq]
