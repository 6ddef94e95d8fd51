package kiv.rule

import kiv.expr.Expr

/** A call rule's position, whether the called procedure is recursive, and the value parameters. */
case class Screstarg(screstfmapos: Fmapos, screstrecursivep: Boolean, screstvalparams: List[Expr]) extends Rulerestarg
