package kiv.parser

/** The recovery operation of a data ASM, with the condition that restricts its inputs ("restricted by"). */
case class PreRecoveryOperation(tokens: List[StringAndLocation], condition: Option[PreExpr]) extends PreASMOperationType
