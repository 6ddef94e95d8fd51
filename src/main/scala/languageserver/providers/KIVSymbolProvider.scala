/*
 * Offers completions that replace a backslash-led name typed before the cursor with its KIV
 * Unicode symbol. A name-to-symbol map is built once from the KivFont characters, with one entry
 * per name of each character. On each request, the text between the last separator and the cursor
 * must contain a backslash. The text after the nearest backslash is then used as a prefix, and
 * every name starting with it yields an item that overwrites the backslash and prefix with the
 * symbol.
 */
package languageserver.providers

import java.util

import kiv.util.KivFont
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either

object KIVSymbolProvider {

  /**
   * Mutable switch read by logDebug; while false, no request messages reach the server log.
   */
  var debug = false

  private val TRIGGER_CHAR = '\\'
  private val SEPARATOR_REGEX = "[\t\r\n.,;: ]"

  /** A map/dictionary of all supported KIV-symbols for unicode based input. */
  private val unicodeSymbols: Map[String, String] = KivFont.getKivChars
    .withFilter(kc => kc != null && kc.names != null)
    .flatMap(kc => kc.names.map(key => (key, Character.toString(kc.unicode))))
    .toMap

  def getKIVSymbolCompletionItems(position: Position, kivDoc: KIVDocument): util.ArrayList[CompletionItem] = {

    val lineNo = position.getLine
    val linePos = position.getCharacter
    val line = kivDoc.getLine(position.getLine)

    // The split limit of -1 keeps a trailing empty piece, so a cursor right after a separator
    // gives empty text and no completion; for "x := \al" with the cursor at 8, the text is "\al".
    val textToComplete = line.substring(0, linePos).split(SEPARATOR_REGEX, -1).last
    logDebug(s"COMPLETION REQUEST for line $lineNo, position $linePos - text to complete: $textToComplete")

    // Check if a KIV symbol completion should be attempted:
    if (!textToComplete.contains(TRIGGER_CHAR)) {
      logDebug("No result for COMPLETION REQUEST!")
      return new util.ArrayList[CompletionItem]()
    }

    // the trigger char closest before the cursor
    val triggerCharPos = line.lastIndexOf(TRIGGER_CHAR, linePos - 1)
    // For "\al" the prefix is "al"; a cursor directly after the backslash gives an empty prefix,
    // which every name matches.
    val matchingPrefix = line.substring(triggerCharPos + 1, linePos)
    logDebug(s"Matching prefix: $matchingPrefix")

    // Define range to overwrite (replace) when inserting the selected completion:
    val insertionStartPos = new Position(lineNo, triggerCharPos)
    // The range starts at the backslash, so inserting replaces both the backslash and the typed
    // prefix.
    val insertionRange = new Range(insertionStartPos, position)

    // Find auto-completions:
    val completionItems = new util.ArrayList[CompletionItem]()

    // Items come out in the map's iteration order, not sorted by name.
    for ((key, value) <- unicodeSymbols) {
      if (key.startsWith(matchingPrefix)) {
        logDebug(s"Found matching key '$key' with symbol '$value'.'")
        addKIVSymbolCompletionItem(completionItems, insertionRange, key, value)
      }
    }

    completionItems
  }

  private def addKIVSymbolCompletionItem(completionItems: util.ArrayList[CompletionItem], insertionRange: Range, matchingKey: String,
                                         kivSymbol: String): Unit = {
    // The label repeats the backslash so it matches what the user typed.
    val completionItem = new CompletionItem("\\" + matchingKey)
    completionItem.setDetail(s"KIV symbol '$kivSymbol'")
    completionItem.setKind(CompletionItemKind.Operator)

    val textEdit = new TextEdit(insertionRange, kivSymbol)
    // The Left branch sends a plain TextEdit rather than an InsertReplaceEdit.
    val completionEdit: Either[TextEdit, org.eclipse.lsp4j.InsertReplaceEdit] = Either.forLeft(textEdit)

    completionItem.setTextEdit(completionEdit)
    completionItems.add(completionItem)
  }

  private def logDebug(msg: String): Unit = if (debug) KIVLanguageServer.logInfoMessage(msg)
}
