package kiv.communication

import kiv.expr.Expr
import kiv.proofreuse.Nodeinfo

/**
 * Shows the result of verifying a counterexample after its subproof.
 */
case class VerifyInfoCommand(conditions: List[List[Expr]], nodeinfos: List[Nodeinfo]) extends CosiCommand
