/*
 * Parses a KIV document's text into a result whose shape depends on the document kind, and
 * publishes analyzer warnings and parse errors as editor diagnostics for that document.
 * Specifications yield a (spec, prespec) pair, sequent files a PreTheoremList, and pattern files
 * the parsed patterns. `parse` clears the document's old diagnostics and then delegates to
 * `parseText`. A KIVError becomes one error diagnostic, while any other exception is only logged,
 * and both cases return null. Sequents and patterns are parsed against the signature of their
 * associated specification when one is available.
 */
package languageserver.parser

import kiv.parser._
import kiv.signature._
import kiv.util.{KIVError, Parsererror, Signatureerror, Typeerror}
import languageserver.analyzers.Analyzer
import languageserver.analyzers.Analyzer.Warning
import languageserver.documents._
import languageserver.project.KIVWorkspace
import languageserver.providers.MarkerProvider
import languageserver.util.Utilities._
import languageserver.KIVLanguageServer
import org.eclipse.lsp4j._

object KIVParser {
  /**
   * Global switch, off by default; when true, `debug(msg)` sends info-level log messages to the
   * client.
   */
  var debug: Boolean = false

  /**
   * Diagnostics are cleared before parsing so stale markers from the previous run vanish even when
   * this run fails and returns null.
   */
  def parse(text: String, file: KIVDocument): Any = {
    try {
      MarkerProvider.clearDiagnostics(file.uri)
      parseText(text, file)
    } catch {
      case error: KIVError =>
        parserError(error, file)
        null
      case e: Exception =>
        KIVLanguageServer.logMessage("ERROR: Unknown exception during parsing: ", MessageType.Error)
        KIVLanguageServer.logMessage(e.toString, MessageType.Error)
        e.printStackTrace()
        null
    }
  }

  private def parseText(text: String, file: KIVDocument): Any = {
    val project = KIVWorkspace.getProject(file.projectUri)
    val projectSpecs = project.getDevgraphSpecs

    val parseResult = file match {
      case _: KIVSpecification =>
        val specName = file.specName
        // `parse_prespec` returns the prespec plus a function that builds the full specification,
        // which is applied to the document's own spec name.
        val (prespec, tospec) = Parse.parse_prespec(text, projectSpecs)
        val spec = tospec(specName)

        // Warnings are published only after `tospec` succeeds; if it throws a KIVError, just the
        // error diagnostic appears.
        val warningList = Analyzer.checkSpecification(spec, prespec)
        parserWarnings(warningList, file)

        (spec, prespec)
      case kivSeqs: KIVSequents =>
        val parsingSig = getSignatureForParsing(kivSeqs)
        val theorems: PreTheoremList = Parse.parse_pretheoremlist(text, parsingSig, projectSpecs)

        val warningList = Analyzer.checkSequents(theorems.pretheoremlist)
        parserWarnings(warningList, file)

        theorems
      // Pattern files are not passed to the Analyzer, so they never receive warnings.
      case _: KIVPatterns =>
        val parsingSig = getSignatureForParsing(file)
        Parse.parse_prepatterns(text, parsingSig)
    }

    debug(s"Finished parsing of '${file.uri}'.")

    parseResult
  }

  /**
   * Specifications always use the empty signature. Sequents and patterns use their spec's
   * signature, falling back to empty when there is no spec or it has not been built.
   */
  private def getSignatureForParsing(kivDoc: KIVDocument): Currentsig = {
    val signature: Signature = kivDoc match {
      case _: KIVSpecification =>
        Signature.empty_signature
      case kivSeq: KIVSequents =>
        val optSpec = kivSeq.getKIVSpec.flatMap(_.getTheSpec)
        val optSpecSig = optSpec.map(_.specsignature)
        optSpecSig.getOrElse(Signature.empty_signature)
      case kivPats: KIVPatterns =>
        val optSpec = kivPats.getKIVSpec.flatMap(_.getTheSpec)
        val optSpecSig = optSpec.map(_.specsignature)
        optSpecSig.getOrElse(Signature.empty_signature)
    }
    signature.toCurrentsigWithKeep
  }

  private def parserError(error: KIVError, file: KIVDocument): Unit = {
    // Fallback for errors without a source location, so the diagnostic lands at the file start; it
    // is lazy so it is built only when needed.
    lazy val noLocation = kiv.parser.Location(0, 0, 0, 0)
    val errorLocation = error match {
      case errorWithLoc: SourceLocation if errorWithLoc.location.isDefined => errorWithLoc.location.get
      case _                                                               => noLocation
    }

    error match {
      // These three error kinds count as ordinary user errors and are not logged; every other
      // KIVError is logged, but all of them still become a diagnostic.
      case _: Typeerror | _: Parsererror | _: Signatureerror =>
      case _ =>
        KIVLanguageServer.logMessage("ERROR: Unexpected exception during parsing with stacktrace: ", MessageType.Error)
        KIVLanguageServer.logMessage(error.toString, MessageType.Error)
    }

    // For example, messages List("x", "y ") give "x\ny (kind)", because trim applies to the joined
    // text as a whole.
    val errormsg = error.errorstringlist.mkString("\n").trim + " (" + error.typeOfError + ")"
    MarkerProvider.publishDiagnostic(errormsg, errorLocation, file.uri)
  }

  private def parserWarnings(warnings: List[Warning], file: KIVDocument): Unit = {
    warnings.foreach( warning =>
      MarkerProvider.publishDiagnostic(warning.text, warning.location, file.uri, DiagnosticSeverity.Warning)
    )
  }

  private def debug(msg: String): Unit = if (debug) KIVLanguageServer.logInfoMessage(msg)
}
