package kiv.parser

/**
 * A place in a source text: the line and column (both counted from 0) of its first character, and
 * the global character positions where it starts and ends (the end is exclusive).
 */
case class Location(line: Int, column: Int, startpos: Int, endpos: Int) {
  def length: Int = endpos - startpos

  def contains(pos: Int): Boolean = startpos <= pos && pos < endpos

  def toRange: Range = Range(startpos, endpos)

  /** The smallest location that covers both locations. */
  def union(other: Location): Location =
    if (other == null || other == ZeroLocation) this
    else if (this == ZeroLocation) other
    else {
      val first = if (other.startpos < startpos) other else this
      Location(first.line, first.column, startpos min other.startpos, endpos max other.endpos)
    }

  override def toString: String = "line " + (line + 1) + ", column " + (column + 1)
}
