package kiv.parser

/** An auxiliary operation that establishes the named invariants. */
case class PreAuxiliaryOperation(tokens: List[StringAndLocation], invariantNames: List[StringAndLocation]) extends PreASMOperationType
