package kiv.parser

/** An interface operation of a data ASM (written without an operation keyword). */
case class PreInterfaceOperation(tokens: List[StringAndLocation]) extends PreASMOperationType
