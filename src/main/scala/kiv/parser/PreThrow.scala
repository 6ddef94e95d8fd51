package kiv.parser

case class PreThrow(preop: PreOp, throwtoken: StringAndLocation) extends PreProg
