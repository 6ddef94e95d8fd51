package kiv.parser

import kiv.spec.Mapping

/**
 * An instantiation "instantiate [parameter P1, ..., Pn <] S with A1, ..., Am by mapping ... end
 * instantiate" as written: the parameter specifications, the parameterized specification S, the
 * actual specifications and the mapping of the parameter symbols.
 */
case class PreInstantiatedSpec(specname: StringAndLocation, parameterspecs: List[SpecAndLocation], genspec: SpecAndLocation,
                               actualspecs: List[SpecAndLocation], mapping: Mapping) extends PreSpec {
  def specifications: List[SpecAndLocation] = parameterspecs ++ (genspec :: actualspecs)
  def optPresignature: Option[PreSignature] = None
  def axioms: List[PreTheorem] = Nil
  def theorems: List[PreTheorem] = Nil
  def declarations: List[PreDeclaration] = Nil
}
