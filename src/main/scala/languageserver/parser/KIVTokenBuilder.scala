package languageserver.parser

import kiv.parser._
import languageserver.documents.KIVDocument
import org.eclipse.lsp4j._

import scala.collection.mutable

/**
 * Stores tokens generated from the parsed AST of .kiv files
 */
trait KIVTokenBuilder { this: KIVDocument =>

  /**
   * Stores which tokens are located in which line of the file
   */
  override protected def buildKIVTokens(): Unit = {
    // Tokens are built at most once. While the map is set, later calls do nothing.
    if (kivTokensPerLine.isEmpty) {
      val tokenMap: TokenMap = mutable.HashMap()
      addVariableTokens(tokenMap)
      addSortTokens(tokenMap)
      addOperationTokens(tokenMap)
      addProcedureTokens(tokenMap)
      addSpecificationTokens(tokenMap)
      addMachineNameTokens(tokenMap)
      addLabelTokens(tokenMap)
      // Assigned only after every add step, so an add step that throws leaves it unset and the
      // next call rebuilds.
      kivTokensPerLine = Some(tokenMap)
    }
  }

  /**
   * Returns the [[KIVToken]], if any, at the current [[Position]] in the file.
   */
  override protected def findEntryAtPosition(pos: Position): Option[KIVToken] = {
    // Nothing can be found before buildKIVTokens has run.
    if (kivTokensPerLine.isEmpty) return None

    // TODO: use binary search
    val lineTokens = kivTokensPerLine.get.get(pos.getLine)
    if (lineTokens.isEmpty) return None

    // When tokens overlap, the first match in the buffer order wins.
    lineTokens.get.find(_.containsPosition(pos))
  }

  /**
   * Adds all variables from the AST of the file to the token map.
   */
  protected def addVariableTokens(map: TokenMap): Unit

  /**
   * Adds all operations names from the AST of the file to the token map.
   */
  protected def addOperationTokens(map: TokenMap): Unit

  /**
   * Adds all sort names from the AST of the file to the token map.
   */
  protected def addSortTokens(map: TokenMap): Unit

  /**
   * Adds all procedure names from the AST of the file to the token map.
   */
  protected def addProcedureTokens(map: TokenMap): Unit

  /**
   * Adds all specification names from the AST of the file to the token map.
   */
  protected def addSpecificationTokens(map: TokenMap): Unit

  /**
   * Adds all machine names from the AST of the file to the token map.
   */
  protected def addMachineNameTokens(map: TokenMap): Unit

  /**
   * Adds all labels from the AST of the file to the token map.
   */
  protected def addLabelTokens(map: TokenMap): Unit

  /**
   * Inserts a [[KIVToken]] into the [[TokenMap]] at the correct position.
   */
  protected def insertEntry(kivTok: KIVToken, tokenMap: TokenMap): Unit = {
    val line: Int = kivTok.location.line

    // A buffer is created on the first token of a line, so lines without tokens have no key.
    if (!tokenMap.isDefinedAt(line)) tokenMap.+=(line -> mutable.ListBuffer())

    val lineTokens: mutable.Buffer[KIVToken] = tokenMap(line)
    // Uses the token ordering `<`. When no token on the line orders before kivTok, it goes to the
    // front.
    val prevTokenIdx = lineTokens.lastIndexWhere(_ < kivTok)
    val insertionIdx = if (prevTokenIdx < 0) 0 else prevTokenIdx + 1
    lineTokens.insert(insertionIdx, kivTok)
  }

  protected def getAssertionsFromTheorem(theorem: PreTheorem): List[PreAssertions] = {
    theorem.getAllPreExprs.flatMap(_.getAllPreAnnotations.map(_.assertions))
  }

  /**
   * A contract theorem gives at most one spec name, and a sequent theorem collects names from all
   * annotation assertions. Any other PreTheorem subtype raises a MatchError.
   */
  protected def getSpecNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] = {
    theorem match {
      case ctc: PreContractTheorem => ctc.specname.toList
      case tt: PreSeqTheorem       => getAssertionsFromTheorem(tt).flatMap(_.specNames)
    }
  }
}
