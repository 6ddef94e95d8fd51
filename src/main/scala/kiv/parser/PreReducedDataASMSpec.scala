/*
 * Specification of the data ASM asmname that has no signature, axioms, theorems or declarations,
 * so PreSpec's derived lists draw only on specifications and specassertions.
 */
package kiv.parser

case class PreReducedDataASMSpec(asmname: SymbolAndLocation, dataasmtype: PreDataASMType, specname: StringAndLocation, specifications: List[SpecAndLocation], contracts: List[PreContractRestatement], override val specassertions: List[PreLabAssertion]) extends PreSpec {
  def optPresignature: Option[PreSignature] = None
  def axioms: List[PreTheorem] = Nil
  def theorems: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = Nil
}
