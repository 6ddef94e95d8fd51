package kiv.parser

import kiv.util.KivType

/** The declarations of a data ASM together with their label assertions. */
case class PreASMDeclsWithAssertions(preASMDecls: List[PreASMDeclaration], preLabAssertions: List[PreLabAssertion]) extends KivType with SourceLocation
