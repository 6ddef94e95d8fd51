package kiv.prog

import kiv.spec.LabelRangedAssertions0

/**
 * Operation declarations of a data ASM together with the assertions for their label ranges.
 */
case class OpdeclsWithAssertions(opdeclarationlist: List[Opdeclaration0], labassertions: List[LabelRangedAssertions0])
