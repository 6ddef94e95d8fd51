package kiv.parser

/** A meta variable for a list of variable declarations ($vdl). */
case class PreMetaVdecl(mv: PreMetaVar) extends PreVdecl
