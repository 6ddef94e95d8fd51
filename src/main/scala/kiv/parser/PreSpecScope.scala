package kiv.parser

case class PreSpecScope(tokens: List[StringAndLocation], specnames: List[StringAndLocation]) extends PreAssertionScope
