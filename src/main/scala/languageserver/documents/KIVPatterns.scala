/*
 * Represents a patterns file. Parsing its text yields a pattern list, and the variables in the
 * pattern expressions are sorted by whether the specification in the same directory declares them.
 * A successful parse replaces the stored pattern list and every derived list together. A result of
 * any other type leaves them untouched and the document unparsed. The declared/undeclared split
 * relies on the workspace loading that specification.
 */
package languageserver.documents

import java.io.File

import kiv.parser._
import languageserver.KIVLanguageServer
import languageserver.parser.{KIVParser, KIVTokensPatterns}
import languageserver.project.KIVWorkspace
import languageserver.semantictokens.SemanticTokensPatterns
import org.eclipse.lsp4j.MessageType

class KIVPatterns(private val _file: File, private val _textLines: Array[String]) extends KIVDocument(_file, _textLines)
    with SemanticTokensPatterns with KIVTokensPatterns {
  override val isPatterns = true

  /**
   * Empty placeholder until the first successful parse.
   */
  protected var prePatterns: PrePatternList = PrePatternList(StringAndLocation("patterns", ZeroLocation), List())

  protected var allPreExprs: List[PreExpr] = List()
  protected var allPreXov: List[PreAnyXov] = List()
  protected var allDeclaredPreXov: List[PreAnyXov] = List()
  protected var allUndeclaredPreXov: List[PreAnyXov] = List()
  protected var allPreAnnotations: List[PreAnnotated] = List()

  def getPrePatterns: PrePatternList = prePatterns

  def getKIVSpec: Option[KIVSpecification] = {
      val specFile = new File(file.getParentFile, KIVDocument.SPECIFICATION)
      val document = KIVWorkspace.getDocument(specFile)

      document match {
        case Some(kivSpec: KIVSpecification) => Some(kivSpec)
        // A missing document, or one that is not a specification, is logged as an error and gives
        // None.
        case _ => KIVLanguageServer.logMessage("Could not find/load specification for pattern file '" + file.getAbsolutePath + "'.", MessageType.Error)
          None
      }
  }

  override protected def parse() = {
    KIVParser.parse(getDocumentText, this) match {
      case preParse: PrePatternList =>
        prePatterns = preParse
        extractPatternsDetails()
        isParsed = true
      case _ =>
    }
  }

  /**
    * Separate list of symbols into XOVs and POLYXOVs.
    * Further separate POLYXOVs into those that are declared in the current scope/specification and those that are not.
    */
  private def extractPatternsDetails(): Unit = {
    allPreExprs = prePatterns.prepatternlist.flatMap(x => x.getAllPreExprs)
    allPreXov = allPreExprs.flatMap(expr => expr.getAllPreAnyXov)
    // Plain XOVs count as declared outright; only the rest are checked against the specification.
    val (preXov, polyXov) = allPreXov.partition(x => x.isInstanceOf[PreXov])

    // With no loadable specification there are no known prefixes, so every remaining variable ends
    // up undeclared.
    val knownVariables = getKIVSpec.map(_.getKnownVariables).getOrElse(Nil)
    val knownVarPrefixes = knownVariables.map(_.prefixsym)
    val (declaredPolyXov, undeclaredPolyXov) = polyXov.partition(polyxov => {
      //a POLYXOV also counts as declared if its lowercased prefix is a known variable prefix
      val xovPrefixSym = polyxov.prefixsym
      // A variable with prefix X counts as declared if either X or x is a known prefix.
      val lowercaseXovSym = Symbol(xovPrefixSym.name.toLowerCase())
      knownVarPrefixes.contains(xovPrefixSym) || knownVarPrefixes.contains(lowercaseXovSym)
    })

    allDeclaredPreXov = preXov ::: declaredPolyXov
    allUndeclaredPreXov = undeclaredPolyXov

    allPreAnnotations = allPreExprs.flatMap(x => x.getAllPreAnnotations)
  }
}
