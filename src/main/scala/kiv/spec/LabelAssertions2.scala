package kiv.spec

import kiv.prog.{Assertion, Proc}
import kiv.util.KivType

/**
 * The assertions of label `label` of procedure proc, declared in specification specname.
 */
case class LabelAssertions2(specname: String, proc: Proc, label: String, assertions: List[Assertion]) extends KivType
