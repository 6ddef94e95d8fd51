package kiv.parser

import kiv.spec.{Cgen, Spec}

/**
 * A basic specification ("specification ... end specification"), an enrichment ("enrich ...
 * with ... end enrich") or a data specification ("data specification ... end data
 * specification") as written. kind is "basic", "enrich" or "data"; the data sort definitions,
 * order predicates and size functions belong to data specifications, the generation clauses to
 * the others.
 */
case class PreEnrSpec(kind: String, specname: StringAndLocation, specifications: List[SpecAndLocation], presignature: PreSignature,
                      predatasortdefs: List[PreDatasortdef], cgens: List[Cgen], axioms: List[PreTheorem],
                      theorems: List[PreTheorem], lessprds: List[PreSigOp], sizefcts: List[PreSigOp]) extends PreSpec {
  def optPresignature: Option[PreSignature] = Some(presignature)
  def declarations: List[PreDeclaration] = Nil
}
