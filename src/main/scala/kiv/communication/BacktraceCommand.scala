package kiv.communication

import kiv.expr.Expr
import kiv.proofreuse.Nodeinfo

/**
 * Goes back in the current proof to the nodes where the counterexample's conditions arose.
 */
case class BacktraceCommand(conditions: List[List[Expr]], nodeinfos: List[Nodeinfo]) extends CosiCommand
