/*
 * Exposes a KIV language server as an LSP JSON-RPC endpoint, with lsp4j annotations mapping
 * protocol method names onto the methods here. The initialize request declares the supported
 * features. Document notifications and requests are forwarded to one shared
 * KIVTextDocumentService, and workspace notifications to one shared KIVWorkspaceService. Log
 * messages reach the client only after connect has stored it. The shutdown and exit pair decides
 * the process exit code: exit always schedules a forced System.exit, and a preceding shutdown
 * changes that code from 1 to 0.
 */
package languageserver

import java.io.File

import languageserver.semantictokens.SemanticTokensLegend.KIV_SEMANTIC_TOKENS_LEGEND
import languageserver.project.KIVWorkspace
import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.messages.{Either => JEither}
import org.eclipse.lsp4j.jsonrpc.services.{JsonNotification, JsonRequest}
import org.eclipse.lsp4j.services._

import java.util
import java.util.concurrent.{CompletableFuture, Executors, TimeUnit}
import kiv.util.GlobalOptions

import scala.jdk.CollectionConverters._

object KIVLanguageServer {

  var STATELESS = false
  var INVALIDATE_ON_ERROR = false

  /**
   * Both services are created once with the object, so every request and notification shares their
   * state.
   */
  private val kivTextService = new KIVTextDocumentService
  private val kivWorkspaceService = new KIVWorkspaceService

  /**
   * Stays 1 when exit arrives without a prior shutdown; shutdown sets it to 0, so an orderly
   * shutdown-then-exit ends the process with code 0.
   */
  private var FORCED_EXIT_CODE = 1
  /**
   * Null until connect runs; logMessage silently drops messages while it is null.
   */
  var languageClient: LanguageClient = _

  /**
   * Advertised as the only completion trigger character, so typing a backslash makes the client
   * send a completion request.
   */
  val triggerChar: Char = '\\'

  def logMessage(message: String, messageType: MessageType): Unit = {
    if (languageClient != null) languageClient.logMessage(new MessageParams(messageType, message))
  }

  def logInfoMessage(message: Object): Unit = logMessage(message.toString, MessageType.Info)

  def logWarningMessage(message: Object): Unit = logMessage(message.toString, MessageType.Warning)

  def logErrorMessage(message: Object): Unit = logMessage(message.toString, MessageType.Error)

  def connect(languageClient: LanguageClient): Unit = {
    this.languageClient = languageClient
    logInfoMessage("KIV Language Server connected.")
  }

  /**
   * Derives the projects directory by appending a separator and "projects", so "/opt/kiv" becomes
   * "/opt/kiv/projects" on Unix. KIVWorkspace gets the unmodified directory.
   */
  def setKivHome(dir: String): Unit = {
    GlobalOptions.set_kiv_projects_directory(dir + File.separator + "projects")
    KIVWorkspace.setKivHome(dir)
  }

  @JsonRequest("initialize")
  def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = {
    logInfoMessage("Initialize KIV Language Server ...")
    // Features set to false are not advertised, so clients should not send references, code action
    // or document symbol requests.
    val kivServerCapabilities = new ServerCapabilities
    val completionOptions = new CompletionOptions(false, Seq[java.lang.String](triggerChar.toString).asJava) // resolveprovider = false
    kivServerCapabilities.setCompletionProvider(completionOptions)
    kivServerCapabilities.setDefinitionProvider(true)
    kivServerCapabilities.setHoverProvider(true)
    kivServerCapabilities.setDocumentHighlightProvider(true)
    kivServerCapabilities.setReferencesProvider(false)
    kivServerCapabilities.setCodeActionProvider(false)
    kivServerCapabilities.setDocumentSymbolProvider(false)
    // With full sync, every didChange carries the whole document text rather than incremental
    // edits.
    kivServerCapabilities.setTextDocumentSync(TextDocumentSyncKind.Full) // Full = 1
    // The true flag offers whole-document semantic tokens, matching the semanticTokens/full
    // handler below. Token types and modifiers are encoded as indexes into this legend.
    val semanticTokensOptions = new SemanticTokensWithRegistrationOptions(KIV_SEMANTIC_TOKENS_LEGEND, true)
    kivServerCapabilities.setSemanticTokensProvider(semanticTokensOptions)
    val res = new InitializeResult(kivServerCapabilities)
    CompletableFuture.completedFuture(res)
  }

  @JsonNotification("initialized")
  def initialized(params: InitializedParams): Unit = logInfoMessage("Initialized")

  @JsonNotification("textDocument/didOpen")
  def didOpen(params: DidOpenTextDocumentParams): Unit = kivTextService.didOpen(params)

  @JsonNotification("textDocument/didChange")
  def didChange(params: DidChangeTextDocumentParams): Unit = kivTextService.didChange(params)

  @JsonNotification("textDocument/didClose")
  def didClose(params: DidCloseTextDocumentParams): Unit = kivTextService.didClose(params)

  @JsonNotification("textDocument/willSave")
  def willSave(params: WillSaveTextDocumentParams): Unit = kivTextService.willSave(params)

  @JsonNotification("textDocument/didSave")
  def didSave(params: DidSaveTextDocumentParams): Unit = kivTextService.didSave(params)

  @JsonRequest("textDocument/completion")
  def completion(params: CompletionParams): CompletableFuture[JEither[util.List[CompletionItem], CompletionList]] = kivTextService.completion(params)

  @JsonRequest("textDocument/hover")
  def hover(params: TextDocumentPositionParams): CompletableFuture[Hover] = kivTextService.hover(params)

  @JsonRequest("textDocument/definition")
  def definition(params: TextDocumentPositionParams): CompletableFuture[JEither[util.List[_ <: Location], util.List[_ <: LocationLink]]] = kivTextService.definition(params)

  @JsonRequest("textDocument/documentHighlight")
  def documentHighlight(params: TextDocumentPositionParams): CompletableFuture[util.List[_ <: DocumentHighlight]] = kivTextService.documentHighlight(params)

  @JsonRequest("textDocument/semanticTokens/full")
  def semanticTokensServerFull(params: SemanticTokensParams): CompletableFuture[SemanticTokens] = kivTextService.semanticTokensFull(params)

  @JsonNotification("workspace/didChangeConfiguration")
  def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = kivWorkspaceService.didChangeConfiguration(params)

  @JsonNotification("workspace/didChangeWatchedFiles")
  def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = kivWorkspaceService.didChangeWatchedFiles(params)

  @JsonNotification("exit")
  def exit(): Unit = {
    languageClient.showMessage(new MessageParams(MessageType.Info, "Language Server exiting"))

    // The process is not terminated immediately. A separate scheduled thread calls System.exit
    // after 15 seconds with whatever FORCED_EXIT_CODE holds at that moment.
    Executors.newSingleThreadScheduledExecutor.schedule(new Runnable {
      override def run(): Unit = {
        logMessage("Forcing exit after 15 sec.", MessageType.Error)
        System.exit(FORCED_EXIT_CODE)
        FORCED_EXIT_CODE = 0
      }
    }, 15, TimeUnit.SECONDS)
  }

  @JsonRequest("shutdown")
  def shutdown: CompletableFuture[Object] = {
    logInfoMessage("Language Server shutting down")
    FORCED_EXIT_CODE = 0
    // The protocol expects an empty result for shutdown, so an already completed future with a
    // plain Object is returned.
    CompletableFuture.completedFuture(new Object)
  }
}
