package languageserver.providers

import languageserver.documents.KIVDocument
import languageserver.util.KIVLanguageServerException
import org.eclipse.lsp4j.{DocumentHighlight, Position, Range}

import scala.collection.mutable.ListBuffer

/** Provides highlighting of all other occurrences of the token
  * at the given text `position`.
  */
trait OccurrenceHighlightProvider { this: KIVDocument =>

  /** Find occurrences of the selected token.
    *
    * @param position document text position
    * @return highlighting information, can be empty if no relevant token was found
    */
  def findOccurrences(position: Position): java.util.List[DocumentHighlight] = {
    // Token info is built before use. If it is still None afterwards, the request fails with an
    // exception rather than returning empty.
    buildKIVTokens()
    if (this.kivTokensPerLine.isEmpty) {
      throw KIVLanguageServerException(
        s"INTERNAL ERROR: token information of document '${uri}' was not initialized properly!")
    }

    val occurrenceHighlights = new ListBuffer[DocumentHighlight]

    val tokenLine = position.getLine
    // Only its presence is checked. A line missing from the map means no highlights at all.
    val lineTokens = this.kivTokensPerLine.get.get(tokenLine)
    if (lineTokens.isEmpty) {
      // we have no token info for the requested line - return an empty result
      return new java.util.ArrayList[DocumentHighlight]()
    }

    val matchingToken = findEntryAtPosition(position)
    if (matchingToken.isEmpty) {
      // no token at the selected position to highlight
      return new java.util.ArrayList[DocumentHighlight]()
    }

    val theSearchToken = matchingToken.get

    // iterate over all known occurrences and find matching token occurrences
    for ((line, tokens) <- this.kivTokensPerLine.get) {
      for (token <- tokens if token.isOccurrenceOf(theSearchToken)) {
        val occurrenceLocation = token.location
        val highlightingStartPos = new Position(occurrenceLocation.line, occurrenceLocation.column)
        // The end is exclusive: column 4 with length 3 spans columns 4 up to 7.
        val highlightingEndPos = new Position(
          occurrenceLocation.line,
          occurrenceLocation.column + occurrenceLocation.length)
        val highlightingRange = new Range(highlightingStartPos, highlightingEndPos)
        occurrenceHighlights += new DocumentHighlight(highlightingRange)
      }
    }

    import scala.jdk.CollectionConverters._
    occurrenceHighlights.toList.asJava
  }
}
