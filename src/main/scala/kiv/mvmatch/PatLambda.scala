package kiv.mvmatch

import kiv.expr.Type

/** Pattern of a lambda abstraction; its type needs the types of the variables, so it has one
 * only where they are known (no variable list meta variable). */
@SerialVersionUID(123L)
case class PatLambda(override val patvl: PatVl, override val patlambdaexpr: PatExpr) extends PatExpr {
  def typ: Type = patvl match {
    case PatVl1(xs) => Type.mkfuntype(xs.map(_.typ), patlambdaexpr.typ)
    case _ => throw kiv.util.Typeerror(List(simpleClassName + ".typ undefined"))
  }
}
