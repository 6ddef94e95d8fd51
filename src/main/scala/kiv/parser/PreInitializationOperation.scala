package kiv.parser

/** The initialization operation of a data ASM, with the condition that restricts its inputs ("restricted by"). */
case class PreInitializationOperation(tokens: List[StringAndLocation], condition: Option[PreExpr]) extends PreASMOperationType
