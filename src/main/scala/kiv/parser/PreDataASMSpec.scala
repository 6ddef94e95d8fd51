/*
 * A data ASM specification as written. Its axioms and theorems are vars that start as Nil, so they
 * can be assigned after construction. Its declarations flatten the preASMDecls of every declsWA
 * group, keeping their order.
 */
package kiv.parser

case class PreDataASMSpec(specname: StringAndLocation, dataasmtype: PreDataASMType, specifications: List[SpecAndLocation], declsWA: List[PreASMDeclsWithAssertions], optPresignature: Option[PreSignature], asmname: SymbolAndLocation, submachinelist: List[SymbolAndLocation]) extends PreSpec {
  var axioms: List[PreTheorem] = Nil
  var theorems: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = declsWA.flatMap(_.preASMDecls)
}
