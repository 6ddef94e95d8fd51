/*
 * Entry point that parses command-line arguments into a ServerArguments holder. It copies them
 * into the global settings of KIVLanguageServer and KIVSymbolProvider, then runs the LSP4J
 * launcher over standard input and output. The settings are written before the launcher starts, so
 * the first request already sees them, and the main thread then blocks until the connection ends.
 */
package languageserver

import java.io.{InputStream, OutputStream}
import java.util.concurrent.ExecutionException

import languageserver.providers.KIVSymbolProvider
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient

/**
  * A lightweight Language Server for KIV.
  */
object Main {

  /**
   * Mutable holder whose defaults apply to every flag not given on the command line.
   */
  class ServerArguments {
    var kivHome: Option[String] = None
    var stateless: Boolean = false
    var invalidateOnError: Boolean = false
    var debugSymbolProvider: Boolean = false
  }

  @throws[InterruptedException]
  @throws[ExecutionException]
  def main(args: Array[String]): Unit = {
    val serverArgs = new ServerArguments()
    parseArgs(args, serverArgs)
    startServer(System.in, System.out, serverArgs)
  }

  /**
   * Flags are matched exactly and case-sensitively; e.g. '-oStateless home1 extra' sets stateless,
   * makes 'home1' the KIV home and ignores 'extra'.
   */
  private def parseArgs(args: Array[String], serverArgs: ServerArguments): Unit = {
    args.foreach {
      case "-oInvalidateOnError"   => serverArgs.invalidateOnError = true
      case "-oStateless"           => serverArgs.stateless = true
      case "-oDebugSymbolProvider" => serverArgs.debugSymbolProvider = true
      // the first other argument is taken as the KIV home directory
      case arg => if (serverArgs.kivHome.isEmpty) serverArgs.kivHome = Some(arg)
    }
  }

  @throws[InterruptedException]
  @throws[ExecutionException]
  def startServer(in: InputStream, out: OutputStream, serverArgs: ServerArguments): Unit = {
    val server = KIVLanguageServer
    // Without a home argument, setKivHome is not called at all.
    if (serverArgs.kivHome.isDefined) server.setKivHome(serverArgs.kivHome.get)
    KIVLanguageServer.STATELESS = serverArgs.stateless
    KIVLanguageServer.INVALIDATE_ON_ERROR = serverArgs.invalidateOnError
    KIVSymbolProvider.debug = serverArgs.debugSymbolProvider
    // Standard output carries the protocol messages, so any other text printed to it would corrupt
    // the stream.
    val l = Launcher.createLauncher(server, classOf[LanguageClient], in, out)
    val startListening = l.startListening
    server.connect(l.getRemoteProxy)
    // get blocks until the listener stops; the declared InterruptedException and
    // ExecutionException come from this wait.
    startListening.get
  }
}
