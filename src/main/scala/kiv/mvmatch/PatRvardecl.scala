package kiv.mvmatch

/** Pattern of the declaration x = ? of a local variable with a random value. */
@SerialVersionUID(123L)
case class PatRvardecl(patvari: PatExpr) extends PatVdecl
