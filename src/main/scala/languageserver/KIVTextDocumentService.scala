/*
 * Routes LSP text-document notifications and requests to the shared KIVWorkspace document store.
 * Open, change and save all end in KIVWorkspace.updateDocument with the whole document text. That
 * text comes from the client message, or is re-read through FileIO when the message carries none.
 * Close removes the document from the store. Completion, hover, definition and highlight run
 * inside CompletableFuture.supplyAsync and look up the KIVDocument by request URI; if it is absent
 * they log a warning and answer with an empty result instead of failing, so request handlers
 * always see whatever text the last notification stored.
 */
package languageserver

import languageserver.documents.KIVDocument
import languageserver.project.KIVWorkspace
import languageserver.providers.{KIVSymbolProvider, HoverProvider, SemanticTokensProvider}
import languageserver.util.FileIO
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j._
import java.net.URI
import java.util.concurrent.CompletableFuture

import scala.jdk.CollectionConverters._

class KIVTextDocumentService extends TextDocumentService {

  override def didOpen(params: DidOpenTextDocumentParams): Unit = {
    val textDocumentItem = params.getTextDocument
    // The client's URI string is parsed into java.net.URI, the key under which KIVWorkspace stores
    // documents; a malformed string throws URISyntaxException here.
    val uri = new URI(textDocumentItem.getUri)
    KIVWorkspace.updateDocument(uri, textDocumentItem.getText)
  }

  override def didClose(params: DidCloseTextDocumentParams): Unit = {
    KIVWorkspace.closeDocument(new URI(params.getTextDocument.getUri))
  }

  override def didChange(params: DidChangeTextDocumentParams): Unit = {
    val uri: URI = new URI(params.getTextDocument.getUri)
    // Changes are applied in the order sent, and each one replaces the whole text, so with several
    // full-text changes in one message the last one is what stays stored.
    val changes: List[TextDocumentContentChangeEvent] = params.getContentChanges.asScala.toList
    // Null entries in the change list are skipped instead of being dereferenced.
    for (change <- changes; if change != null) {
      if (change.getText != null)
      /* The client sent the full text of the changed document. */ {
        KIVWorkspace.updateDocument(uri, change.getText)
      } else
      /* Otherwise the content is re-read from disk. */ {
        val newContent = FileIO.loadFileContent(uri)
        // If the file cannot be loaded, no update is made and the previously stored text remains.
        if (newContent.isDefined) {
          KIVWorkspace.updateDocument(uri, newContent.get)
        }
      }
    }
  }

  override def didSave(params: DidSaveTextDocumentParams): Unit = {
    val uri: URI = new URI(params.getTextDocument.getUri)
    // The text is only present when the client was registered to include text on save; otherwise
    // it is null and the disk copy is used.
    if (params.getText != null)
    /* The client sent the saved document's content. */ {
      KIVWorkspace.updateDocument(uri, params.getText)
    } else
    /* Otherwise the content is re-read from disk. */ {
      val newContent = FileIO.loadFileContent(uri)
      if (newContent.isDefined) {
        KIVWorkspace.updateDocument(uri, newContent.get)
      }
    }
  }

  override def completion(params: CompletionParams)
  : CompletableFuture[Either[java.util.List[CompletionItem], CompletionList]] = {
    // supplyAsync without an executor runs on the common ForkJoinPool, so this lookup can run at
    // the same time as notifications that update the workspace.
    CompletableFuture.supplyAsync(() ⇒ {
      val position = params.getPosition
      val uri = new URI(params.getTextDocument.getUri)
      // Starting with an empty list means a missing document yields an empty completion answer
      // rather than an error.
      val allCompletionItems = new java.util.ArrayList[CompletionItem]()
      KIVWorkspace.getDocument(uri) match {
        case Some(kivDoc) ⇒
          val kivSymbolItems = KIVSymbolProvider.getKIVSymbolCompletionItems(position, kivDoc)
          allCompletionItems.addAll(kivSymbolItems)
        case None ⇒
          KIVLanguageServer.logWarningMessage(
            s"WARNING: Could not find KIV document '${uri.toString}' for completion request.")
      }
      // The plain-list variant is returned, so the client receives no CompletionList and no
      // isIncomplete flag.
      Either.forLeft(allCompletionItems)
    })
  }

  override def resolveCompletionItem(unresolved: CompletionItem): CompletableFuture[CompletionItem] = {
    null
  }

  def hover(params: TextDocumentPositionParams): CompletableFuture[Hover] = {
    CompletableFuture.supplyAsync(() ⇒ {
      val position = params.getPosition
      val uri = new URI(params.getTextDocument.getUri)
      val hoverContent: MarkupContent =
        KIVWorkspace.getDocument(uri) match {
          case Some(kivDoc) ⇒ kivDoc.getHoverContent(position)
          case None ⇒
            KIVLanguageServer.logWarningMessage(
              s"WARNING: Could not find KIV document '${uri.toString}' for hover request.")
            // Falling back to noHoverContent keeps the Hover object non-null even when the
            // document is unknown.
            HoverProvider.noHoverContent
        }
      new Hover(hoverContent)
    })
  }

  override def signatureHelp(params: SignatureHelpParams): CompletableFuture[SignatureHelp] = {
    null
  }

  def definition(params: TextDocumentPositionParams)
  : CompletableFuture[Either[_root_.java.util.List[_ <: Location], _root_.java.util.List[_ <: LocationLink]]] = {
    CompletableFuture.supplyAsync(() ⇒ {
      val position = params.getPosition
      val uri = new URI(params.getTextDocument.getUri)
      val document = KIVWorkspace.getDocument(uri)
      document match {
        // Only the Location variant is produced; LocationLink results are never built here.
        case Some(kivDoc) ⇒ Either.forLeft(kivDoc.getDefinitionLocations(position))
        case None ⇒
          KIVLanguageServer.logWarningMessage(
            s"WARNING: Could not find KIV document '${uri.toString}' for definition request.")
          Either.forLeft(new java.util.ArrayList[Location]())
      }
    })
  }

  override def references(params: ReferenceParams): CompletableFuture[_root_.java.util.List[_ <: Location]] = {
    null
  }

  def documentHighlight(params: TextDocumentPositionParams)
  : CompletableFuture[_root_.java.util.List[_ <: DocumentHighlight]] = {
    CompletableFuture.supplyAsync(() ⇒ {
      val position = params.getPosition
      val uri = new URI(params.getTextDocument.getUri)
      val document: Option[KIVDocument] = KIVWorkspace.getDocument(uri)

      document match {
        // The highlight list comes straight from the document's occurrence search for the symbol
        // at the position.
        case Some(kivDoc) => kivDoc.findOccurrences(position)
        case None =>
          KIVLanguageServer.logWarningMessage(
            s"WARNING: Could not find KIV document '${uri.toString}' for highlighting request.")
          new java.util.ArrayList[DocumentHighlight]()
      }
    })
  }

  override def documentSymbol(params: DocumentSymbolParams)
  : CompletableFuture[_root_.java.util.List[Either[SymbolInformation, DocumentSymbol]]] = {
    null
  }

  override def codeAction(params: CodeActionParams): CompletableFuture[_root_.java.util.List[Either[Command, CodeAction]]] = {
    null
  }

  override def codeLens(params: CodeLensParams): CompletableFuture[_root_.java.util.List[_ <: CodeLens]] = {
    null
  }

  override def resolveCodeLens(unresolved: CodeLens): CompletableFuture[CodeLens] = {
    null
  }

  override def formatting(params: DocumentFormattingParams)
  : CompletableFuture[_root_.java.util.List[_ <: TextEdit]] = {
    null
  }

  override def rangeFormatting(params: DocumentRangeFormattingParams)
  : CompletableFuture[_root_.java.util.List[_ <: TextEdit]] = {
    null
  }

  override def onTypeFormatting(params: DocumentOnTypeFormattingParams)
  : CompletableFuture[_root_.java.util.List[_ <: TextEdit]] = {
    null
  }

  override def rename(params: RenameParams): CompletableFuture[WorkspaceEdit] = {
    null
  }

  override def semanticTokensFull(params: SemanticTokensParams): CompletableFuture[SemanticTokens] = {
    CompletableFuture.supplyAsync(() ⇒ {

      val textDocument: TextDocumentIdentifier = params.getTextDocument
      val documentUri: URI = new URI(textDocument.getUri)

      // Unlike the other requests, no workspace lookup happens here; the provider receives only
      // the URI and resolves the document itself.
      SemanticTokensProvider.semanticTokensFull(documentUri)
    })
  }
}
