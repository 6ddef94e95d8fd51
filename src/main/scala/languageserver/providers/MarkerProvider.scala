package languageserver.providers

import java.net.URI

import kiv.parser.Location
import languageserver.KIVLanguageServer
import languageserver.util.Utilities
import org.eclipse.lsp4j.{Diagnostic, DiagnosticSeverity, PublishDiagnosticsParams}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The diagnostics (errors and warnings of parsing) of each document. Every change sends the
 * client the whole list of the document, since a publication replaces the earlier one.
 */
object MarkerProvider {
  val SOURCE = "KIV"

  private val diagnostics: mutable.Map[URI, List[Diagnostic]] = mutable.HashMap()

  def getDiagnostics(uri: URI): List[Diagnostic] = synchronized { diagnostics.getOrElse(uri, Nil) }

  /** Removes the diagnostics of the document, at the client too. */
  def clearDiagnostics(uri: URI): Unit = synchronized {
    diagnostics -= uri
    publish(uri, Nil)
  }

  /** Adds a diagnostic at the location of the document (an error unless a severity is given). */
  def publishDiagnostic(message: String, location: Location, uri: URI,
                        severity: DiagnosticSeverity = DiagnosticSeverity.Error): Unit = synchronized {
    val diagnostic = new Diagnostic(Utilities.toRange(location), message, severity, SOURCE)
    val all = diagnostics.getOrElse(uri, Nil) :+ diagnostic
    diagnostics(uri) = all
    publish(uri, all)
  }

  private def publish(uri: URI, list: List[Diagnostic]): Unit = {
    val client = KIVLanguageServer.languageClient
    if (client != null)
      client.publishDiagnostics(new PublishDiagnosticsParams(Utilities.uriString(uri), list.asJava))
  }
}
