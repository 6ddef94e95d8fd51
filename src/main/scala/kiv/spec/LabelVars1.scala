package kiv.spec

import kiv.expr.Xov
import kiv.prog.Proc
import kiv.util.KivType

/**
 * The variables of label `label` (of procedure optproc) in specification specname: the formal
 * parameters of the procedure and the local variables bound where the label stands.
 */
case class LabelVars1(specname: String, optproc: Option[Proc], label: String, xovlist: List[Xov]) extends KivType
