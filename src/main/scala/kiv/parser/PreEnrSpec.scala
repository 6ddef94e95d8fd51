package kiv.parser

import kiv.prog.Anydeclaration
import kiv.spec.Cgen

/**
 * A basic specification ("specification ... end specification"), an enrichment ("enrich ...
 * with ... end enrich") or a data specification ("data specification ... end data
 * specification"), a generic specification or a generic data specification ("generic [data]
 * specification parameter P ... end generic [data] specification") as written. kind is "basic",
 * "enrich", "data", "generic" or "gendata" (the parameter is the first of the specifications); the
 * data sort definitions, order predicates and size functions belong to (generic) data
 * specifications, the generation clauses to the others. declarations are the procedure
 * declarations as written, decllist the declarations made from them.
 */
case class PreEnrSpec(kind: String, specname: StringAndLocation, specifications: List[SpecAndLocation], presignature: PreSignature,
                      predatasortdefs: List[PreDatasortdef], cgens: List[Cgen], axioms: List[PreTheorem],
                      theorems: List[PreTheorem], lessprds: List[PreSigOp], sizefcts: List[PreSigOp],
                      declarations: List[PreDeclaration], decllist: List[Anydeclaration]) extends PreSpec {
  def optPresignature: Option[PreSignature] = Some(presignature)
}
