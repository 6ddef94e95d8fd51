package languageserver.util

import java.io.File
import java.net.URI

import kiv.parser.{Location, ZeroLocation}
import org.eclipse.lsp4j.{Position, Range}

/**
 * Conversions between the parser's locations (line and column counted from 0, global start and
 * end offsets) and the positions and ranges of LSP, and between files and the URIs a client uses.
 */
object Utilities {

  /** The position of the first character of a location. */
  def toPosition(loc: Location): Position = new Position(loc.line, loc.column)

  /**
   * The range of a location. A location knows only its first line, so the range ends on that line,
   * length characters after its start (a client cuts it at the end of the line).
   */
  def toRange(loc: Location): Range =
    if (loc == null || loc == ZeroLocation) new Range(new Position(0, 0), new Position(0, 0))
    else new Range(toPosition(loc), new Position(loc.line, loc.column + (loc.length max 0)))

  /** True if the position lies in the location (on its line, from its column on, end excluded). */
  def containsPosition(loc: Location, pos: Position): Boolean =
    loc != null && loc != ZeroLocation && pos.getLine == loc.line &&
      loc.column <= pos.getCharacter && pos.getCharacter < loc.column + loc.length

  /**
   * The URI of a file as clients write it: "file:///dir/name" (java.io.File gives "file:/dir/name",
   * which is the same URI but not the same string).
   */
  def uriString(uri: URI): String =
    if (uri.getScheme == "file" && uri.getRawAuthority == null) "file://" + uri.getRawPath
    else uri.toString

  def uriString(file: File): String = uriString(file.toURI)
}
