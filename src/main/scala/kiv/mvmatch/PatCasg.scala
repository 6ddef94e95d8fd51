package kiv.mvmatch

/** Pattern of an assignment x :=? t of an element of the set t. */
@SerialVersionUID(123L)
case class PatCasg(patvari: PatExpr, patchooseterm: PatExpr) extends PatAssign
