package kiv.spec

import kiv.prog.Assertion
import kiv.util.KivType

/**
 * Assertions that hold at all labels of the label ranges, as given in a specification
 * (instname is the name of the instance, "" if none).
 */
case class LabelRangedAssertions0(specname: String, instname: String, labelrangelist: List[LabelRange], assertions: List[Assertion]) extends KivType
