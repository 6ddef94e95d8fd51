/*
 * Checks that kiv.Main, started with KIV_EDITOR_PORT, sends an openEditor request naming the
 * broken sequents file to a python3 stub listening on that port. The stub records what it receives
 * in ide.log, which the test reads after the run. The finally block destroys the stub process
 * whether the run passes or fails.
 */
package kiv.editor

import java.io.File
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import kiv.KivProject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** "Edit" on a sequents file that does not parse, with the IDE's port set: the request goes to the IDE (stubs/ide). */
class EditorConnectionTest {

  @TempDir var dir: Path = _

  @Test def editSendsOpenEditorToTheIde(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\nend specification\n",
      "lemmas\npc : p(;\n")
    // Binding a ServerSocket to port 0 gets a free port from the system; the socket is closed at
    // once so that the stub can bind that port.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val log = dir.resolve("ide.log")
    val ide = new ProcessBuilder("python3", new File("stubs/ide").getAbsolutePath, port.toString, log.toString).start()
    try {
      // The one-second pause gives the stub time to start listening before kiv.Main tries to
      // connect.
      Thread.sleep(1000)
      val (_, out) = KivProject.run_program(dir, Map("KIV_EDITOR_PORT" -> port.toString), "kiv.Main",
        "work elem\nadd-lemmas elem\nEdit\nReturn empty\nexit\n")
      val sent = new String(Files.readAllBytes(log), StandardCharsets.UTF_8)
      assertTrue(sent.contains("\"method\":\"openEditor\"") && sent.contains(dir.resolve("specs/elem/sequents.utf8").toString), out + sent)
    } finally ide.destroy()
  }
}
