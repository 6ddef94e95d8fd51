package kiv.parser

/** A renaming of a data ASM and its submachines as written: the renamed specification and the renamings. */
case class PreDataASMRenamingSpec(specname: StringAndLocation, renspec: SpecAndLocation, renaming: List[PreDataASMRenaming]) extends PreSpec {
  def specifications: List[SpecAndLocation] = List(renspec)
  def optPresignature: Option[PreSignature] = None
  def axioms: List[PreTheorem] = Nil
  def theorems: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = Nil
  override def asmNames: List[SymbolAndLocation] = renaming.flatMap(r => List(r.oldName, r.newName))
}
