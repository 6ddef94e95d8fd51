package kiv.expr

/** Universal quantification of fma over the variables vl. */
@SerialVersionUID(123L)
case class All(override val vl: List[Xov], override val fma: Expr) extends Quantifier {
  override def allp: Boolean = true
  def bindername: String = "all"
  def Quantifier(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else All(vl, fma)
  def Quantifier_noeqcheck(vl: List[Xov], fma: Expr): Expr = All(vl, fma)
}
