package kiv.parser

import kiv.spec.Morphism

/**
 * An actualization "actualize S with A1, ..., An by morphism ... end actualize" as written: the
 * parameterized specification, the actual specifications and the morphism of the symbols of S.
 */
case class PreActualizedSpec(specname: StringAndLocation, parameterizedspec: SpecAndLocation, actualspecs: List[SpecAndLocation],
                             morphism: Morphism) extends PreSpec {
  def specifications: List[SpecAndLocation] = parameterizedspec :: actualspecs
  def optPresignature: Option[PreSignature] = None
  def axioms: List[PreTheorem] = Nil
  def theorems: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = Nil
}
