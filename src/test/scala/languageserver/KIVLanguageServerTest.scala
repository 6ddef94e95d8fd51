/*
 * Runs the real KIVLanguageServer behind lsp4j launchers, joined by two pipes to a
 * RecordingClient, and drives it with the requests and notifications an editor would send.
 * startServer lays out the projects "proj" and "lib" in a temporary home and wires both ends once;
 * the PER_CLASS lifecycle lets it be an instance method and makes all tests share one server,
 * client and home. Each test opens or changes files through open and change, then reads the
 * outcome through helpers that block on the server's futures. Most tests use their own
 * specification name, so the diagnostics kept per URI do not mix between tests.
 */
package languageserver

import java.io.{File, PipedInputStream, PipedOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.{CompletableFuture, ConcurrentHashMap, CopyOnWriteArrayList, TimeUnit}

import kiv.project.{Devgraph, Devspec, Unitcreated, Unitinstalled}
import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.{LanguageClient, LanguageServer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.jdk.CollectionConverters._

/**
 * The language server as a client drives it: the real KIVLanguageServer behind lsp4j's launcher,
 * connected over pipes to an lsp4j client that records what the server sends, on a small project
 * (sorts elem; constants c, d; predicate p) in a temporary home directory.
 */
@TestInstance(Lifecycle.PER_CLASS)
class KIVLanguageServerTest {

  /**
   * The client side: keeps the last diagnostics of each document and every message. (Its methods
   * carry lsp4j's annotations, as the server's do; a Scala class implementing LanguageClient would
   * show lsp4j its default methods twice.)
   */
  class RecordingClient {
    /**
     * Keyed by document URI; a later publication replaces the earlier list. A concurrent map,
     * because lsp4j delivers notifications on its listener thread while the test thread reads.
     */
    val diagnostics = new ConcurrentHashMap[String, java.util.List[Diagnostic]]()
    /**
     * Both showMessage and logMessage append here in arrival order; changedDevgraphIsReloaded
     * searches it for the devgraph load message.
     */
    val logs = new CopyOnWriteArrayList[String]()
    @JsonNotification("textDocument/publishDiagnostics")
    def publishDiagnostics(p: PublishDiagnosticsParams): Unit = diagnostics.put(p.getUri, p.getDiagnostics)
    @JsonNotification("window/showMessage") def showMessage(p: MessageParams): Unit = logs.add(p.getMessage)
    @JsonNotification("window/logMessage") def logMessage(p: MessageParams): Unit = logs.add(p.getMessage)
  }

  /**
   * After stripMargin the lines are: 0 specification, 1 sorts, 2 constants (c at column 12), 3
   * predicates, 4 variables, 5 axioms, 6 "    pc : p(c);" (p at 9), 7 "    cd : c = d;" (c at 9, d
   * at 13); the tests' positions refer to these.
   */
  val elemSpec: String =
    """specification
      |  sorts elem;
      |  constants c, d : elem;
      |  predicates p : elem;
      |  variables x : elem;
      |  axioms
      |    pc : p(c);
      |    cd : c = d;
      |end specification
      |""".stripMargin

  /**
   * Created once, when the single test instance is constructed, and deleted by removeHome.
   */
  val home: File = Files.createTempDirectory("kivls").toFile
  val client = new RecordingClient
  /**
   * Set by startServer to the client launcher's proxy; calls on it travel over the pipe to
   * KIVLanguageServer.
   */
  var server: LanguageServer = _

  def projectDir(project: String): File = new File(new File(home, "projects"), project)
  def specFile(project: String, spec: String, name: String): File =
    new File(new File(new File(projectDir(project), "specs"), spec), name)
  /**
   * The string built here is also the key looked up in client.diagnostics, so it has to equal the
   * URI the server publishes under.
   */
  def uri(f: File): String = "file://" + f.getAbsolutePath

  def write(f: File, text: String): Unit = {
    f.getParentFile.mkdirs()
    Files.write(f.toPath, text.getBytes(StandardCharsets.UTF_8))
  }

  /**
   * The old devgraph file is deleted first, so after each call only the newly saved graph is on
   * disk.
   */
  def saveDevgraph(project: String, specs: Devspec*): Unit = {
    val f = new File(projectDir(project), "devgraph")
    f.delete()
    kiv.fileio.Save(Devgraph(project, specs.toList, Nil, false), f.getPath)
  }

  @BeforeAll def startServer(): Unit = {
    write(specFile("proj", "elem", "specification.utf8"), elemSpec)
    saveDevgraph("proj", Devspec("elem", Unitcreated, Nil, None, false, ""))
    // the projects file of the home names the library project "lib"
    write(new File(new File(home, "projects"), "projects"), "lib " + projectDir("lib").getPath + "\n")
    write(specFile("lib", "elem", "specification.utf8"), elemSpec)
    // as languageserver.Main starts it, with the home directory as its argument
    KIVLanguageServer.setKivHome(home.getPath)
    // Two pipes with 1 MiB (1 << 20 = 1048576 bytes) buffers: toServer is fed by the client's
    // output, toClient by the server's.
    val toServer = new PipedInputStream(1 << 20)
    val fromClient = new PipedOutputStream(toServer)
    val toClient = new PipedInputStream(1 << 20)
    val fromServer = new PipedOutputStream(toClient)
    val serverLauncher = Launcher.createLauncher(KIVLanguageServer, classOf[LanguageClient], toServer, fromServer)
    serverLauncher.startListening()
    // Hands the server the proxy of the client, through which it publishes diagnostics and
    // messages.
    KIVLanguageServer.connect(serverLauncher.getRemoteProxy)
    // The client's local service is the RecordingClient, whose annotated methods receive the
    // server's notifications.
    val clientLauncher = Launcher.createLauncher(client, classOf[LanguageServer], toClient, fromClient)
    clientLauncher.startListening()
    server = clientLauncher.getRemoteProxy
  }

  @AfterAll def removeHome(): Unit =
    // Reverse order puts each entry before its parent directory, so every directory is already
    // empty when it is deleted.
    Files.walk(home.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.delete(p))

  /**
   * A request that gets no answer fails the test with a TimeoutException after 60 seconds instead
   * of hanging.
   */
  def get[A](f: CompletableFuture[A]): A = f.get(60, TimeUnit.SECONDS)

  /**
   * The text is written to disk as well as sent with version 1, as the server may read the file or
   * its neighbours from disk.
   */
  def open(f: File, text: String): Unit = {
    write(f, text)
    server.getTextDocumentService.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri(f), "kiv", 1, text)))
  }

  /**
   * The whole text goes as one change event without a range, the full sync kind the server
   * announces; the version is always 2.
   */
  def change(f: File, text: String): Unit =
    server.getTextDocumentService.didChange(new DidChangeTextDocumentParams(
      new VersionedTextDocumentIdentifier(uri(f), 2), List(new TextDocumentContentChangeEvent(text)).asJava))

  /** The diagnostics of the document once the server has handled what was sent before (messages are handled in order). */
  def diagnosticsOf(f: File): List[Diagnostic] = {
    // The highlight's answer is thrown away; waiting for it is what matters. If nothing was
    // published for the URI, the result is Nil.
    get(server.getTextDocumentService.documentHighlight(new DocumentHighlightParams(new TextDocumentIdentifier(uri(f)), new Position(0, 0))))
    Option(client.diagnostics.get(uri(f))).map(_.asScala.toList).getOrElse(Nil)
  }

  /** The semantic tokens of the document, decoded from the relative encoding into (line, column, length, type name). */
  def semanticTokens(f: File): List[(Int, Int, Int, String)] = {
    val data = get(server.getTextDocumentService.semanticTokensFull(
      new SemanticTokensParams(new TextDocumentIdentifier(uri(f))))).getData.asScala.map(_.intValue).toList
    val legend = get(server.initialize(new InitializeParams)).getCapabilities.getSemanticTokensProvider.getLegend.getTokenTypes.asScala
    // Lines are relative to the previous token and columns too when the line is unchanged. With
    // the legend starting keyword, theorem, data 0,0,8,0,0, 2,0,7,0,0, 2,18,2,1,0 decodes to
    // (0,0,8,keyword), (2,0,7,keyword), (4,18,2,theorem).
    data.grouped(5).foldLeft((0, 0, List[(Int, Int, Int, String)]())) {
      case ((line, col, acc), List(dl, dc, len, typ, _)) =>
        val (l, c) = (line + dl, if (dl == 0) col + dc else dc)
        (l, c, (l, c, len, legend(typ)) :: acc)
    }._3.reverse
  }

  /**
   * Positions are zero-based and the end is exclusive, so range(6, 12, 6, 13) spans one character.
   */
  def range(l1: Int, c1: Int, l2: Int, c2: Int) = new Range(new Position(l1, c1), new Position(l2, c2))

  /**
   * Unknown documents give the empty string here, as requestsOnAnUnknownDocumentAnswerEmpty
   * checks.
   */
  def hover(f: File, line: Int, col: Int): String =
    get(server.getTextDocumentService.hover(new HoverParams(new TextDocumentIdentifier(uri(f)), new Position(line, col))))
      .getContents.getRight.getValue

  // ------------------------------------------------------------ the jobs

  @Test def initializeAnnouncesTheCapabilities(): Unit = {
    val caps = get(server.initialize(new InitializeParams)).getCapabilities
    assertEquals(List("\\"), caps.getCompletionProvider.getTriggerCharacters.asScala.toList)
    assertTrue(caps.getDefinitionProvider.getLeft && caps.getHoverProvider.getLeft && caps.getDocumentHighlightProvider.getLeft)
    assertEquals(TextDocumentSyncKind.Full, caps.getTextDocumentSync.getLeft)
    val legend = caps.getSemanticTokensProvider.getLegend.getTokenTypes.asScala
    // semanticTokens maps type indices through this legend, so only its names, not its order,
    // enter the other tests.
    assertEquals(List("keyword", "theorem"), legend.take(2).toList)
    assertTrue(caps.getSemanticTokensProvider.getFull.getLeft)
  }

  @Test def specificationParseErrorIsADiagnosticAtItsPlace(): Unit = {
    val f = specFile("proj", "s1", "specification.utf8")
    open(f, elemSpec)
    assertEquals(Nil, diagnosticsOf(f))
    change(f, elemSpec.replace("p(c);", "p(c;"))
    val List(d) = diagnosticsOf(f)
    assertEquals(DiagnosticSeverity.Error, d.getSeverity)
    assertEquals(range(6, 12, 6, 13), d.getRange)
    assertTrue(d.getMessage.contains("Expected \")\""), d.getMessage)
    // Restoring the text must publish an empty list that replaces the error.
    change(f, elemSpec)
    assertEquals(Nil, diagnosticsOf(f))
  }

  @Test def sequentsAreParsedInTheSignatureOfTheirSpecification(): Unit = {
    val f = specFile("proj", "elem", "sequents.utf8")
    open(f, "lemmas\npd : p(d);\n")
    assertEquals(Nil, diagnosticsOf(f))
    // The e at column 7 is not in elem's signature, which the sequents file in elem's directory is
    // parsed in.
    change(f, "lemmas\npd : p(e);\n")
    val List(d) = diagnosticsOf(f)
    assertEquals(range(1, 7, 1, 8), d.getRange)
    assertTrue(d.getMessage.contains("Unknown operation"), d.getMessage)
  }

  @Test def patternsFileIsParsedInTheSignatureOfItsSpecification(): Unit = {
    val f = specFile("proj", "elem", "patterns.utf8")
    val text = "patterns\n\npattern: p(x) |- p($t);\nforbidden: p($t) |- ;\nrule: apply lemma cd with [x] -> [c];\napply rule: once;\n"
    open(f, text)
    assertEquals(Nil, diagnosticsOf(f))
    val tokens = semanticTokens(f)
    for (t <- List((0, 0, 8, "keyword"), (2, 0, 7, "keyword"), (4, 18, 2, "theorem")))
      assertTrue(tokens.contains(t), s"$t not in $tokens")
    change(f, text.replace("p($t);", "q($t);"))
    val List(d) = diagnosticsOf(f)
    assertEquals(range(2, 17, 2, 18), d.getRange)
  }

  @Test def semanticTokensOfAnOpenSpecification(): Unit = {
    val f = specFile("proj", "s2", "specification.utf8")
    open(f, elemSpec.replace("  axioms", "  (: a comment :)\n  axioms"))
    val tokens = semanticTokens(f)
    for (t <- List((0, 0, 13, "keyword"), (1, 8, 4, "type"), (2, 12, 1, "function"), (5, 2, 15, "comment"),
                   (6, 2, 6, "keyword"), (7, 4, 2, "theorem"), (7, 9, 1, "function"), (9, 0, 3, "keyword")))
      assertTrue(tokens.contains(t), s"$t not in $tokens")
  }

  @Test def definitionLeadsToTheDefiningSpecification(): Unit = {
    val f = specFile("proj", "s11", "specification.utf8")
    open(f, elemSpec)
    // Position (7, 9) is the c in "cd : c = d;", declared in this same file.
    val locs = get(server.getTextDocumentService.definition(
      new DefinitionParams(new TextDocumentIdentifier(uri(f)), new Position(7, 9)))).getLeft.asScala.toList
    assertEquals(List(uri(f)), locs.map(_.getUri))
  }

  @Test def hoverGivesKindTypeAndOrigin(): Unit = {
    val f = specFile("proj", "s3", "specification.utf8")
    open(f, elemSpec)
    // Position (6, 9) is p in "pc : p(c);"; the origin names the specification after its directory
    // s3.
    val text = hover(f, 6, 9)
    assertTrue(text.startsWith("**operation** `p : elem"), text)
    assertTrue(text.contains("defined in specification `s3`"), text)
  }

  @Test def documentHighlightMarksEveryOccurrence(): Unit = {
    val f = specFile("proj", "s4", "specification.utf8")
    open(f, elemSpec)
    val hs = get(server.getTextDocumentService.documentHighlight(
      new DocumentHighlightParams(new TextDocumentIdentifier(uri(f)), new Position(7, 9)))).asScala.map(_.getRange).toList
    assertEquals(List(range(2, 12, 2, 13), range(6, 11, 6, 12), range(7, 9, 7, 10)), hs)
  }

  @Test def completionAfterABackslashOffersSymbols(): Unit = {
    val f = specFile("proj", "s5", "specification.utf8")
    open(f, elemSpec.replace("cd : c = d;", "cd : c = d \\equ"))
    val items = get(server.getTextDocumentService.completion(
      new CompletionParams(new TextDocumentIdentifier(uri(f)), new Position(7, 18)))).getLeft.asScala.toList
    val item = items.find(_.getLabel == "\\equiv").get
    assertEquals("↔", item.getTextEdit.getLeft.getNewText)
    assertEquals(range(7, 15, 7, 18), item.getTextEdit.getLeft.getRange)
  }

  @Test def changedDevgraphIsReloaded(): Unit = {
    // project "proj2": elem is only created, so an enrichment of it does not know it
    write(specFile("proj2", "elem", "specification.utf8"), elemSpec)
    // As only created, elem gives no specification to enrich, so opening top must report it
    // unknown.
    saveDevgraph("proj2", Devspec("elem", Unitcreated, Nil, None, false, ""))
    val top = specFile("proj2", "top", "specification.utf8")
    val topSpec = "enrich elem with\n  predicates q : elem;\n  axioms\n    qd : q(d);\nend enrich\n"
    open(top, topSpec)
    val List(d) = diagnosticsOf(top)
    assertTrue(d.getMessage.contains("Unknown specification elem"), d.getMessage)
    assertTrue(client.logs.asScala.exists(_.contains("Loaded devgraph of project '" + projectDir("proj2").getPath)))
    // elem installed: the devgraph changes on disk and the client reports it
    val (_, tospec) = kiv.parser.Parse.parse_prespec(elemSpec, Nil)
    saveDevgraph("proj2", Devspec("elem", Unitinstalled, Nil, Some(tospec("elem")), false, ""))
    // The watched-file notification on proj2's devgraph, then a change of top, makes the server
    // parse top again against the new graph.
    server.getWorkspaceService.didChangeWatchedFiles(new DidChangeWatchedFilesParams(
      List(new FileEvent(uri(new File(projectDir("proj2"), "devgraph")), FileChangeType.Changed)).asJava))
    change(top, topSpec)
    assertEquals(Nil, diagnosticsOf(top))
    // Position (3, 11) is the d in "    qd : q(d);", which now comes from elem.
    assertTrue(hover(top, 3, 11).contains("defined in specification `elem`"))
  }

  @Test def librarySpecificationsAreFoundThroughTheProjectsFile(): Unit = {
    // project "proj3" uses elem from the library "lib"
    val (_, tospec) = kiv.parser.Parse.parse_prespec(elemSpec, Nil)
    // proj3 holds no elem file itself; the Devspec refers to the library "lib", which the projects
    // file written in startServer maps to a directory.
    saveDevgraph("proj3", Devspec("elem", Unitinstalled, Nil, Some(tospec("elem")), true, "lib"))
    val top = specFile("proj3", "top", "specification.utf8")
    open(top, "enrich elem with\n  predicates q : elem;\n  axioms\n    qd : q(d);\nend enrich\n")
    assertEquals(Nil, diagnosticsOf(top))
    val locs = get(server.getTextDocumentService.definition(
      new DefinitionParams(new TextDocumentIdentifier(uri(top)), new Position(3, 11)))).getLeft.asScala.toList
    assertEquals(List(uri(specFile("lib", "elem", "specification.utf8"))), locs.map(_.getUri))
    // Position (0, 8) lies inside elem in "enrich elem with".
    assertTrue(hover(top, 0, 8).contains("(library `lib`)"), hover(top, 0, 8))
  }

  // ------------------------------------------------------------ error paths

  @Test def typeErrorMarksTheIllTypedFormula(): Unit = {
    val f = specFile("proj", "s6", "specification.utf8")
    open(f, elemSpec.replace("c = d", "c = p"))
    val List(d) = diagnosticsOf(f)
    assertEquals(range(7, 9, 7, 14), d.getRange)
    assertTrue(d.getMessage.endsWith("(Typeerror)"), d.getMessage)
  }

  @Test def brokenTextKeepsTheLastParseForRequests(): Unit = {
    val f = specFile("proj", "s8", "specification.utf8")
    open(f, elemSpec)
    change(f, elemSpec.replace("end specification", "end"))
    assertEquals(1, diagnosticsOf(f).size)
    // The broken text gives one diagnostic, yet hover still answers from the last text that
    // parsed.
    assertTrue(hover(f, 6, 9).startsWith("**operation** `p"))
    // started with -oInvalidateOnError, a broken text drops what the last parse found
    KIVLanguageServer.INVALIDATE_ON_ERROR = true
    try {
      change(f, elemSpec.replace("end specification", "en"))
      assertEquals(1, diagnosticsOf(f).size)
      assertEquals("", hover(f, 6, 9))
    } finally KIVLanguageServer.INVALIDATE_ON_ERROR = false
  }

  @Test def analyzerFindingsAreWarnings(): Unit = {
    val f = specFile("proj", "s9", "specification.utf8")
    open(f, elemSpec.replace("cd : c = d;", "cd : c = d; used for : s, foo;"))
    val List(flag) = diagnosticsOf(f)
    assertEquals(DiagnosticSeverity.Warning, flag.getSeverity)
    // Columns 30 to 33 of "    cd : c = d; used for : s, foo;" hold foo.
    assertEquals(range(7, 30, 7, 33), flag.getRange)
    val seqs = specFile("proj", "s9", "sequents.utf8")
    open(seqs, "lemmas\nqx : ∀ x. p(d);\n")
    val List(unused) = diagnosticsOf(seqs)
    assertEquals(DiagnosticSeverity.Warning, unused.getSeverity)
    // Column 7 of "qx : ∀ x. p(d);" is the bound x, which the body p(d) does not use.
    assertEquals(range(1, 7, 1, 8), unused.getRange)
  }

  @Test def requestsOnAnUnknownDocumentAnswerEmpty(): Unit = {
    val f = specFile("proj", "none", "specification.utf8")
    // The "none" specification is never opened or written.
    assertEquals("", hover(f, 0, 0))
    assertTrue(get(server.getTextDocumentService.definition(
      new DefinitionParams(new TextDocumentIdentifier(uri(f)), new Position(0, 0)))).getLeft.isEmpty)
  }

  @Test def noCompletionWithoutABackslashInTheWord(): Unit = {
    val f = specFile("proj", "s10", "specification.utf8")
    open(f, elemSpec.replace("cd : c = d;", "cd : \\equ c"))
    // At column 15 of "    cd : \equ c" the word before the cursor is c, which has no backslash.
    assertTrue(get(server.getTextDocumentService.completion(
      new CompletionParams(new TextDocumentIdentifier(uri(f)), new Position(7, 15)))).getLeft.isEmpty)
  }
}
