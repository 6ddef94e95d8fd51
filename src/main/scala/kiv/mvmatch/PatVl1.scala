package kiv.mvmatch

/** Pattern of a variable list with the given elements (variables and variable meta variables). */
@SerialVersionUID(123L)
case class PatVl1(patxovs: List[PatExpr]) extends PatVl
