/*
 * Creates the in-memory document for a KIV file, picking the subclass by file name, and holds its
 * text and parse state. The base constructor calls setDocumentText, so building a document stores
 * its lines and parses them at once. Each later text update reparses as well. Parsing clears
 * isParsed and the token map before handing off to the subclass's parse.
 */
package languageserver.documents

import java.io.File
import java.net.URI

import kiv.fileio.GlobalFileDirNames
import kiv.parser.{PreSigTyCo, PreXov}
import languageserver.KIVLanguageServer
import languageserver.parser.KIVToken
import languageserver.providers.{DefinitionProvider, HoverProvider, OccurrenceHighlightProvider}
import languageserver.semantictokens.SemantikTokenInformation
import languageserver.util.FileIO
import org.eclipse.lsp4j.{MessageType, Position}

import scala.collection.mutable

object KIVDocument {

  /**
    * Specification- and sequents-file names.
    */
  val SPECIFICATION: String = GlobalFileDirNames.specification_file_name
  val SEQUENTS: String = GlobalFileDirNames.sequents_file_name

  val PATTERNS: String = GlobalFileDirNames.patterns_file_name
  val FORMULAS: String = GlobalFileDirNames.fmas_file_name

  /**
    * Loads the file and creates the document matching its file name.
    */
  def apply(file: File): Option[KIVDocument] = {
    // Any Throwable from loading or parsing is logged and becomes None, so a bad file never
    // propagates an exception to the caller.
    try {
      FileIO.loadFileContent(file).flatMap(lines => KIVDocument(file, lines))
    } catch {
      case e: Throwable =>
        KIVLanguageServer.logMessage("Unknown exception during loading/parsing of file '" + file.getAbsolutePath + "': ", MessageType.Error)
        KIVLanguageServer.logMessage(e.toString, MessageType.Error)
        None
    }
  }

  def apply(file: File, fileContents: Array[String]): Option[KIVDocument] = {
    // Matches the bare file name; a formulas file yields None, and any other unlisted name throws
    // a MatchError, which the file-loading apply catches and logs.
    file.getName match {
      case SPECIFICATION =>
        val kivSpec = new KIVSpecification(file, fileContents)
        kivSpec.parseDocument()
        Some(kivSpec)
      case SEQUENTS =>
        val kivSequents = new KIVSequents(file, fileContents)
        kivSequents.parseDocument()
        Some(kivSequents)
      case PATTERNS =>
        val kivPatterns = new KIVPatterns(file, fileContents)
        kivPatterns.parseDocument()
        Some(kivPatterns)
      case FORMULAS => None
    }
  }
}

abstract class KIVDocument(val file: File, textLines: Array[String])
  extends HoverProvider with DefinitionProvider with OccurrenceHighlightProvider with SemantikTokenInformation {
  type TokenMap = mutable.Map[Int, mutable.Buffer[KIVToken]]

  val specDir = file.getParentFile
  /**
   * The project directory is two levels above the spec directory; for a/b/c/specification, specDir
   * is a/b/c and projectDir is a.
   */
  val projectDir = specDir.getParentFile.getParentFile

  val uri: URI = file.toURI
  val projectUri: URI = projectDir.toURI
  val fileName: String = file.getName
  val specName: String = specDir.getName

  def isSpecification: Boolean = false
  def isSequents: Boolean = false
  def isPatterns: Boolean = false
  def isFormulas: Boolean = false

  /**
   * Both setters keep these in step: the lines serve getLine, and the joined text goes to the
   * parser.
   */
  private var documentText: String = null
  private var documentTextLines: Array[String] = null
  protected[languageserver] var isParsed: Boolean = false

  protected var kivTokensPerLine: Option[TokenMap] = None

  protected def buildKIVTokens(): Unit
  protected def findEntryAtPosition(pos: Position): Option[KIVToken]

  def parseDocument(): Unit = {
    // Reset first, so a failed parse leaves no stale tokens and the document reports itself
    // unparsed.
    isParsed = false
    kivTokensPerLine = None
    parse()
  }

  protected def parse(): Unit
  def getDocumentText: String = documentText
  def setDocumentText(newTextLines: Array[String]): Unit = {
    documentTextLines = newTextLines
    documentText = newTextLines.mkString("\n")

    parseDocument()
  }
  def setDocumentText(newDocumentContent: String): Unit = {
    documentText = newDocumentContent
    // Splits on LF or CRLF; "a\r\nb\n" gives ["a", "b", ""].
    documentTextLines = documentText.split("\\r?\\n", -1) //-1 keeps trailing empty lines

    parseDocument()
  }

  def getVarDefList: List[PreXov] = List()
  def getSortDefList: List[PreSigTyCo] = List()

  /**
   * Zero-based index; a line outside the array throws ArrayIndexOutOfBoundsException.
   */
  def getLine(line: Int): String = {
    documentTextLines(line)
  }

  //init
  setDocumentText(textLines)
}
