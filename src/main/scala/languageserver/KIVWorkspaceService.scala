/*
 * Reacts to LSP file-watch notifications by reloading a project's devgraph. Each event's URI is
 * turned into a filesystem path. When the server is not stateless and the file is named devgraph,
 * its parent directory is taken as the project directory. If KIVWorkspace tracks that project,
 * loadDevgraph is called on it; other names are ignored silently and untracked projects with a
 * warning.
 */
package languageserver

import languageserver.project.KIVWorkspace
import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.WorkspaceService
import java.io.File
import java.util.concurrent.CompletableFuture
import scala.collection.mutable.Buffer
import scala.jdk.CollectionConverters._

class KIVWorkspaceService extends WorkspaceService {

  override def symbol(params: WorkspaceSymbolParams)
  : CompletableFuture[Either[_root_.java.util.List[_ <: SymbolInformation], _root_.java.util.List[_ <: WorkspaceSymbol]]] = {
    null
  }

  override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {

  }

  override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = {

    // The Java list is wrapped, not copied, and events are handled one by one in the order the
    // client sent them.
    val changes: Buffer[FileEvent] = params.getChanges().asScala
    for (fileEvent <- changes) {
      // The URI's decoded path is used, e.g. 'file:/p/devgraph' becomes '/p/devgraph'.
      val watchedFile = new File(extractFileEventPath(fileEvent))

      //TODO: reconsider stateless mode. maybe client choice?
      if (!KIVLanguageServer.STATELESS) {

        // Currently we only watch the devgraph
        watchedFile.getName match {
          case "devgraph" =>
            val projectDir = watchedFile.getParentFile
            // The directory's File.toURI form must match the URI the project was registered under,
            // or the event is treated as untracked.
            if (KIVWorkspace.isActiveProject(projectDir.toURI)) {
              // Reload the changed project
              KIVLanguageServer.logInfoMessage(s"Received notification about changed devgraph '${watchedFile.getPath}'. Trying to reload ...")
              val watchedKivProject = KIVWorkspace.getProject(projectDir.toURI)
              watchedKivProject.loadDevgraph()
            } else {
              KIVLanguageServer.logWarningMessage(s"Ignoring notification about changed devgraph '${watchedFile.getPath}' of untracked project.")
            }
          case _ =>
        }
      }
    }
  }

  private def extractFileEventPath(fileEvent: FileEvent): String = {
    // strip protocol and decode: e.g. 'file:/path/to/file' -> '/path/to/file'
    val uriStr = fileEvent.getUri
    // getPath also turns percent-escapes into characters, e.g. 'file:/p/my%20proj/devgraph' gives
    // '/p/my proj/devgraph'; an unparsable string throws URISyntaxException.
    new java.net.URI(uriStr).getPath
  }

}
