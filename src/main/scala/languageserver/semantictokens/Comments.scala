package languageserver.semantictokens

import kiv.parser.{Lexer, Location, StringAndLocation, ZeroLocation}
import kiv.util.KIVError

/**
 * Comments as semantic tokens. A comment may span several lines, but a semantic token lies on one
 * line, so a comment becomes one location per line it touches. lines are the lines of the text
 * (split at "\n") and lineEndPositions(i) is the offset just past the "\n" of line i.
 */
object Comments {

  /** The comments the lexer finds in the whole text, one location per line. */
  def extractCommentTokens(lexer: Lexer, text: String, lines: Array[String], lineEndPositions: Array[Int]): List[Location] = {
    try {
      lexer.all_tokens()
    } catch {
      // the comments before the place of a lexical error are still found
      case _: KIVError =>
    }
    lexer.comments.reverse.flatMap(comment => splitLocation(comment.loc, lines, lineEndPositions))
  }

  /** A comment that the parser kept (e.g. of a signature entry), one location per line. */
  def getKivCommentLocation(comment: StringAndLocation, lines: Array[String], lineEndPositions: Array[Int]): List[Location] =
    if (comment == null || comment.loc == null || comment.loc == ZeroLocation) Nil
    else splitLocation(comment.loc, lines, lineEndPositions)

  /** The parts of a location on each line, without the line ends; empty parts are left out. */
  def splitLocation(loc: Location, lines: Array[String], lineEndPositions: Array[Int]): List[Location] = {
    def lineStart(i: Int): Int = if (i == 0) 0 else lineEndPositions(i - 1)
    // the line of the start offset (the first line whose end lies after it)
    val first = lineEndPositions.indexWhere(end => loc.startpos < end) match {
      case -1 => lines.length
      case i => i
    }
    (first until lines.length).takeWhile(i => lineStart(i) < loc.endpos).toList.flatMap { i =>
      val start = loc.startpos max lineStart(i)
      val end = loc.endpos min (lineStart(i) + lines(i).length)
      if (start < end) List(Location(i, start - lineStart(i), start, end)) else Nil
    }
  }
}
