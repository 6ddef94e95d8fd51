package kiv.mvmatch

/** Pattern of a list of exception specifications with the given elements. */
@SerialVersionUID(123L)
case class PatEsl1(patexcs: List[PatExceptionSpecification]) extends PatEsl
