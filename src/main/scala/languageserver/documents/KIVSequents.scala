/*
 * Parses a sequents document into a theorem list and derives the expressions, variables and
 * annotations it contains. Each parse runs the text through KIVParser, and a successful result
 * replaces the stored theorems, recomputes every derived list and sets isParsed. Variables are
 * sorted into declared and undeclared by checking them against the known variables of the
 * specification file in the same directory. A failed parse either clears all state or keeps the
 * last good values, depending on INVALIDATE_ON_ERROR.
 */
package languageserver.documents

import java.io.File

import kiv.parser._
import kiv.expr.Xov
import languageserver._
import languageserver.parser.{KIVParser, KIVTokensSequents}
import languageserver.project.KIVWorkspace
import languageserver.semantictokens.SemanticTokensSequents
import org.eclipse.lsp4j.MessageType

class KIVSequents(private val _file: File,
                  private val _textLines: Array[String]) extends KIVDocument(_file, _textLines) with SemanticTokensSequents with KIVTokensSequents {
  override val isSequents: Boolean = true

  /**
   * Starts as an empty list named "sequents" at ZeroLocation, the same value
   * invalidateSequentsDetails restores.
   */
  protected var preTheorems: PreTheoremList = PreTheoremList(StringAndLocation("sequents", ZeroLocation), List())
  protected var allPreExprs: List[PreExpr] = List()
  protected var allPreXov: List[PreAnyXov] = List()
  protected var allDeclaredPreXov: List[PreAnyXov] = List()
  protected var allUndeclaredPreXov: List[PreAnyXov] = List()
  protected var allPreAnnotations: List[PreAnnotated] = List()

  //**********************************************************************************************************************************


  def getKIVSpec: Option[KIVSpecification] = {
    // The specification is looked up as a sibling of this file, so each directory pairs its
    // sequents with one specification.
    val specFile = new File(file.getParentFile, KIVDocument.SPECIFICATION)
    KIVWorkspace.getDocument(specFile) match {
      case Some(kivSpec: KIVSpecification) => Some(kivSpec)
      case _ => {
        KIVLanguageServer.logMessage(s"Could not find/load specification for sequents file '${file.getAbsolutePath}'.", MessageType.Error)
        None
      }
    }
  }

  //**********************************************************************************************************************************

  override protected def parse(): Unit = {
    KIVParser.parse(getDocumentText, this) match {
      case preThms: PreTheoremList => {
        //Store theorems
        this.preTheorems = preThms
        //Get details of theorems
        extractSequentsDetails()
        //Parsing complete
        isParsed = true
      }
      // isParsed is left unchanged in both failure cases.
      case null if KIVLanguageServer.INVALIDATE_ON_ERROR => invalidateSequentsDetails() //Parsing incorrect, invalidate any previously stored values
      case _ => //Parsing incorrect, but previous values are retained
    }
  }

  private def extractSequentsDetails(): Unit = {
    //Get all prover theorems
    allPreExprs = preTheorems.pretheoremlist flatMap (x => x.getAllPreExprs)
    //Get all Xov (both declared and undeclared)
    allPreXov = allPreExprs flatMap (expr => expr.getAllPreAnyXov)
    //Check if theorems use undeclared variables and/or polymorphic variables
    val (preXov: List[PreXov], polyXov: List[PreAnyXov]) = allPreXov.partition(x => x match {
      case xov: PreXov => true
      case _ => false
    }) //Partition any xov from polyxov
    // Without a loadable specification this list is empty, so every polymorphic variable ends up
    // undeclared.
    val knownVariables: List[Xov] = getKIVSpec.map(x => x.getKnownVariables).getOrElse(List())
    val knownVarPrefixes: List[Symbol] = knownVariables.map(x => x.prefixsym)
    val (declaredPolyXov, undeclaredPolyXov) = polyXov.partition(polyxov => { //For polyxov, check if prefix is a known variable
      val xovPrefixSym = polyxov.prefixsym
      // A prefix such as 'X matches a known 'x as well, since lowercase copies are also tried.
      val lowercaseXovSym = Symbol(xovPrefixSym.name.toLowerCase)
      knownVarPrefixes.contains(xovPrefixSym) || knownVarPrefixes.contains(lowercaseXovSym)
    })
    // Plain PreXov entries always count as declared, and only polymorphic ones are checked against
    // the specification.
    allDeclaredPreXov = preXov ::: declaredPolyXov
    allUndeclaredPreXov = undeclaredPolyXov
    //Get all annotations for constraint checking
    allPreAnnotations = allPreExprs flatMap (x => x.getAllPreAnnotations)
  }

  private def invalidateSequentsDetails(): Unit = {
    allPreExprs = List()
    allPreXov = List()
    allDeclaredPreXov = List()
    allUndeclaredPreXov = List()
    allPreAnnotations = List()
    preTheorems = PreTheoremList(StringAndLocation("sequents", ZeroLocation), List())
  }
}
