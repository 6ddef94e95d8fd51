package kiv.expr

import kiv.simplifier.Csimprule

/**
 * A pending match of the ACI matcher for an associative operation instop: the flattened pattern
 * arguments pargs against the flattened object arguments cargs, with the rule that makes instop
 * associative and, if it is commutative, the rule for that.
 */
case class ACarg(instop: InstOp, pargs: List[Expr], cargs: List[Expr], assoc: Csimprule, commp: Option[Csimprule])
