package kiv.mvmatch

/** Pattern of a list of variable declarations with the given elements. */
@SerialVersionUID(123L)
case class PatVdl1(patvdecls: List[PatVdecl]) extends PatVdl
