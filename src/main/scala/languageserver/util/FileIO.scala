package languageserver.util

import java.io.File
import java.net.URI

import languageserver.KIVLanguageServer.logMessage
import org.eclipse.lsp4j.MessageType

import scala.io.Source

object FileIO {

  val ENCODING = "UTF-8"

  /**
    * Load a file's content as lines.
    * @param uri URI to file.
    * @return File content lines, or None if the file is missing or can't be read.
    */
  def loadFileContent(uri: URI): Option[Array[String]] = {
    // Non-file URIs throw here, outside the catch below.
    val file = new File(uri)

    loadFileContent(file)
  }

  /**
    * Load a file's content as lines.
    * @param file File.
    * @return File content lines, or None if the file is missing or can't be read.
    */
  def loadFileContent(file: File): Option[Array[String]] = {
    // A missing file yields None without any log message.
    if (!file.exists()) return None

    try {
      val source = Source.fromFile(file.toURI, ENCODING)
      try {
        val contentLines = source.getLines.toArray
        Some(contentLines)
      } finally {
        source.close()
      }
    } catch {
      // Any failure, including malformed UTF-8, is logged as a warning and becomes None.
      case _: Throwable =>
        logMessage("Error: Loading file contents of '" + file.toString + " failed!", MessageType.Warning)
        None
    }
  }
}
