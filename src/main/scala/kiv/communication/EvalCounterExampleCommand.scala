package kiv.communication

import kiv.expr.Expr
import kiv.proofreuse.Nodeinfo

/**
 * Evaluates a counterexample after its subproof.
 */
case class EvalCounterExampleCommand(conditions: List[List[Expr]], nodeinfos: List[Nodeinfo]) extends CosiCommand
