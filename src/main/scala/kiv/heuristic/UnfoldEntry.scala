package kiv.heuristic

import kiv.expr.Xov
import kiv.prog.Proc
import kiv.util.KivType

/**
 * What the unfold heuristic knows of a procedure: the procedure, the variables of its entry,
 * its value parameters and the calls its body makes.
 */
case class UnfoldEntry(unfoldproc: Proc, unfoldvars: List[Xov], unfoldparams: List[Xov],
                       unfoldcallentries: List[UnfoldCallentry]) extends KivType
