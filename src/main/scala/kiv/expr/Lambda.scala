/*
 * A lambda abstraction binding vl in lambdaexpr; its type is the function type from the variables'
 * types to the body's type.
 */
package kiv.expr

/** The function mapping the variables vl to lambdaexpr. */
@SerialVersionUID(123L)
case class Lambda(override val vl: List[Xov], override val lambdaexpr: Expr) extends Binder {
  override def lambdap: Boolean = true
  def body: Expr = lambdaexpr
  def bindername: String = "lambda"
  def Binder(vl: List[Xov], body: Expr): Expr = Lambda(vl, body)
  override lazy val typ: Type = Type.mkfuntype(vl.map(_.typ), lambdaexpr.typ)
}
