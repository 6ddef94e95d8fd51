package kiv.parser

/**
 * A reduction of a data ASM as written: the data ASM specification (first) and the used
 * specifications, the signature (its variables) and the expressions of the read movers.
 */
case class PreDataASMReductionSpec(specname: StringAndLocation, specifications: List[SpecAndLocation], presignature: PreSignature,
                                   moverExprs: List[PreExpr]) extends PreSpec {
  def optPresignature: Option[PreSignature] = Some(presignature)
  def axioms: List[PreTheorem] = Nil
  def theorems: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = Nil
  override def toplevelExprs: List[PreExpr] = moverExprs ++ super.toplevelExprs
}
