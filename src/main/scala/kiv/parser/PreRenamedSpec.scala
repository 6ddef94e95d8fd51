package kiv.parser

import kiv.spec.Morphism

/**
 * A renaming "rename S by morphism ... end rename" as written: the renamed specification and the
 * morphism (with the renamings of the entries whose type the sort renamings change).
 */
case class PreRenamedSpec(specname: StringAndLocation, renspec: SpecAndLocation, morphism: Morphism) extends PreSpec {
  def specifications: List[SpecAndLocation] = List(renspec)
  def optPresignature: Option[PreSignature] = None
  def axioms: List[PreTheorem] = Nil
  def theorems: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = Nil
}
