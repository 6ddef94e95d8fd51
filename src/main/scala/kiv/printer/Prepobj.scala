package kiv.printer

import scala.language.implicitConversions

/**
 * The layout of a printed object: text, places where a line may be broken, and groups. A group is
 * printed on one line when it fits into the rest of the line; otherwise every break directly in it
 * becomes a new line, indented relative to the column where the group starts. A group with a
 * link is the printed form of a part of an object: the link is the part's position path in the
 * nearest enclosing linked group, and the printer records where it was printed (the context tree).
 */
sealed abstract class Prepobj {
  /** The width of the object on one line; Int.MaxValue / 4 if it contains a forced new line. */
  lazy val flatwidth: Int = this match {
    case Pptext(s) => s.length
    case Ppbreak(spaces, _) => spaces
    case Ppnewline(_, _) => Prepobj.infinite
    case Ppgroup(parts, _, _, _) => parts.foldLeft(0)((w, p) => (w + p.flatwidth) min Prepobj.infinite)
  }
  /** The text of the object on one line. */
  def flatstring: String = {
    val sb = new StringBuilder
    def rec(p: Prepobj): Unit = p match {
      case Pptext(s) => sb ++= s
      case Ppbreak(spaces, _) => sb ++= " " * spaces
      case Ppnewline(_, _) => sb ++= " "
      case Ppgroup(parts, _, _, _) => parts.foreach(rec)
    }
    rec(this)
    sb.toString
  }
}

/** Text without line breaks. */
case class Pptext(str: String) extends Prepobj
/** spaces blanks on one line; a new line indented by indent columns when the group is broken. */
case class Ppbreak(spaces: Int, indent: Int) extends Prepobj
/** A forced new line, indented by indent columns relative to the group (or to column 0). */
case class Ppnewline(indent: Int, absolute: Boolean = false) extends Prepobj
/**
 * A group of parts; with a link, the printed form of the part obj at that position. A group that
 * follows is broken exactly when the group around it is (the inner operations of a chain
 * a and b and c break their lines together with the outer one).
 */
case class Ppgroup(parts: List[Prepobj], link: Option[List[Int]], obj: Any, follow: Boolean = false) extends Prepobj

object Prepobj {
  val infinite: Int = Int.MaxValue / 4

  /** Text as layout, so that strings can be written where layouts are expected. */
  implicit def fmt2fmt_ext(str: String): Prepobj = text(str)

  /** Text that may contain new lines. */
  def text(str: String): Prepobj =
    if (!str.contains('\n')) Pptext(str)
    else {
      val lines = str.split("\n", -1).toList
      Ppgroup(Pptext(lines.head) :: lines.tail.flatMap(l => List(Ppnewline(0, true), Pptext(l))), None, null)
    }
  def group(parts: Prepobj*): Prepobj = Ppgroup(parts.toList, None, null)
  def grouplist(parts: List[Prepobj]): Prepobj = Ppgroup(parts, None, null)
  def linked(link: List[Int], obj: Any, p: Prepobj): Prepobj = Ppgroup(List(p), Some(link), obj)
  /** A break that is a blank on one line. */
  def brk(indent: Int): Prepobj = Ppbreak(1, indent)
  /** The parts separated by sep and a break. */
  def sepby(parts: List[Prepobj], sep: String, indent: Int = 0): List[Prepobj] = parts match {
    case Nil => Nil
    case p :: Nil => List(p)
    case p :: rest => p :: Pptext(sep) :: brk(indent) :: sepby(rest, sep, indent)
  }

  /** A node of the context tree: where the part at link was printed. */
  class Ppnode(val link: List[Int], val obj: Any, val startpos: Int, val line: Int, val column: Int) {
    var endpos: Int = startpos
    val children = new scala.collection.mutable.ListBuffer[Ppnode]()
  }

  /**
   * Prints p into out, starting at column startcol, with lines of at most width characters.
   * Returns the root of the context tree.
   */
  def render(p: Prepobj, out: StringBuilder, width: Int, startcol: Int): Ppnode = {
    var col = startcol
    var line = 0
    val root = new Ppnode(Nil, null, out.length, 0, startcol)
    def emit(s: String): Unit = { out ++= s; col += s.length }
    def newline(ind: Int): Unit = { out += '\n'; line += 1; col = 0; emit(" " * (ind max 0)) }
    def rec(p: Prepobj, flat: Boolean, groupcol: Int, node: Ppnode): Unit = p match {
      case Pptext(s) => emit(s)
      case Ppbreak(spaces, ind) => if (flat) emit(" " * spaces) else newline(groupcol + ind)
      case Ppnewline(ind, abs) => newline(if (abs) ind else groupcol + ind)
      case g @ Ppgroup(parts, link, obj, follow) =>
        // a group without breaks of its own leaves the decision to the groups in it
        val hasbreaks = parts.exists { case _: Ppbreak | _: Ppnewline => true case _ => false }
        val fits = if (follow || !hasbreaks) flat else flat || g.flatwidth <= width - col
        val gcol = col
        val node1 = link match {
          case Some(l) =>
            val n = new Ppnode(l, obj, out.length, line, col)
            node.children += n
            n
          case None => node
        }
        parts.foreach(rec(_, fits, gcol, node1))
        if (link.isDefined) node1.endpos = out.length
    }
    rec(p, false, startcol, root)
    root.endpos = out.length
    root
  }
}
