package languageserver.old

import kiv.expr.Xov
import kiv.parser._
import kiv.prog.Proc
import languageserver.parser._
import languageserver.util.AssertionExtractor

/**
 * The symbols of a parsed document by place: per line (or for the whole text) the character
 * ranges of its variables, sorts, operations, procedures, specification and theorem names,
 * keywords, annotations and labels.
 */
trait KIVDocumentContent {
  /** The procedures visible in the document, by name. */
  def procnameMap: Map[String, Proc]
  /** The variables declared for the document. */
  def specvars: List[Xov]

  def variableDefinitionMap: Map[Int, Map[Range, PreXov]]
  def variableMap: Map[Int, Map[Range, VariableToken]]
  def keywordMap: Map[Range, StringAndLocation]
  def specificationMap: Map[Int, Map[Range, SpecificationNameToken]]
  def sortDefinitionMap: Map[Int, Map[Range, SortDefinitionToken]]
  def sortMap: Map[Int, Map[Range, SortToken]]
  def opdefMap: Map[Range, PreSigOp]
  def theoremMap: Map[Range, StringAndLocation]
  def simplifierFlagsMap: Map[Range, StringAndLocation]
  def procMap: Map[Int, Map[Range, ProcedureToken]]
  def preopMap: Map[Int, Map[Range, OperationToken]]
  def invariantDefsMap: Map[Range, StringAndLocation]
  def invariantRefsMap: Map[Range, StringAndLocation]
  def annotationMap: Map[Range, Location]
  def labelMap: Map[Range, StringAndLocation]

  /** The specification names in the annotations of the declarations. */
  def getAllSpecNamesFromDecls(declarations: List[PreDeclaration]): List[StringAndLocation] =
    AssertionExtractor.getAllSpecNamesFromDecls(declarations)

  /** The specification names of theorems: of contract theorems and in annotations. */
  def getAllSpecNamesFromTheorems(theorems: List[PreTheorem]): List[StringAndLocation] =
    theorems.flatMap {
      case ctc: PreContractTheorem => ctc.specname.toList
      case _ => Nil
    } ++ AssertionExtractor.getAllSpecNamesFromTheorems(theorems)
}
