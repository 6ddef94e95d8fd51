package kiv.parser

import kiv.util.KivType

/** The contract of a procedure: precondition, guarantee, atomic guards, postcondition and exception specifications. */
case class PreContract(pre: PreExpr, guar: PreExpr, atomicguards: List[PreExpr], rely: Option[PreExpr], post: PreExpr, exceptions: List[PreOpExceptionSpecification], tokens: List[StringAndLocation]) extends KivType with SourceLocation
