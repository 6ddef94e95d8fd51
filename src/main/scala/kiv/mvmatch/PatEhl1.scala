package kiv.mvmatch

/** Pattern of a list of exception handlers with the given elements. */
@SerialVersionUID(123L)
case class PatEhl1(pathandlers: List[PatExceptionHandler]) extends PatEhl
