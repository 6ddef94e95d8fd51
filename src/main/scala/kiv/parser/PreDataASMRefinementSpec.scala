package kiv.parser

/**
 * A refinement of the data ASM of the export specification by that of the import specification,
 * as written: the export, import and used specifications, the signature, the theorems and the
 * abstraction relation.
 */
case class PreDataASMRefinementSpec(specname: StringAndLocation, specifications: List[SpecAndLocation], presignature: PreSignature,
                                    theorems: List[PreTheorem], abstraction: PreExpr) extends PreSpec {
  def optPresignature: Option[PreSignature] = Some(presignature)
  def axioms: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = Nil
  override def toplevelExprs: List[PreExpr] = abstraction :: super.toplevelExprs
}
