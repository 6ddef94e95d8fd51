package kiv.mvmatch

/** Pattern of a random assignment x := ?. */
@SerialVersionUID(123L)
case class PatRasg(patvari: PatExpr) extends PatAssign
