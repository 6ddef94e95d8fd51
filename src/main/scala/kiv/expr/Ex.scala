package kiv.expr

/** Existential quantification of fma over the variables vl. */
@SerialVersionUID(123L)
case class Ex(override val vl: List[Xov], override val fma: Expr) extends Quantifier {
  override def exp: Boolean = true
  def bindername: String = "ex"
  def Quantifier(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else Ex(vl, fma)
  def Quantifier_noeqcheck(vl: List[Xov], fma: Expr): Expr = Ex(vl, fma)
}
