package kiv.printer

import kiv.util.KivType

/**
 * Printing of the prover's objects in the concrete syntax that the parser reads, and formatting of
 * messages with format strings whose directives follow Common Lisp's FORMAT:
 *
 *  - ~A (~nA, ~n@A pad to n columns, on the right or on the left), ~S: the printed argument
 *  - ~D (~nD), ~R, ~:R, ~P, ~:P, ~C: numbers, cardinal and ordinal words, a plural "s", a character
 *  - ~%, ~n%, ~&: new lines; ~nT: go to column n; ~~: a tilde; ~ followed by a new line skips the
 *    new line and the blanks after it
 *  - ~{...~}: the directives inside are applied to the elements of the list argument until they
 *    are used up, ~:{...~} to each element (a list or tuple) of the list argument as the arguments,
 *    ~^ ends the iteration when no arguments are left
 *  - ~[...~;...~]: the clause with the number of the argument; ~:[false~;true~] by a Boolean
 *  - ~*: skips an argument; V as a parameter takes the parameter from the arguments.
 */
object Prettyprint {

  /** The width of the lines the printer makes. */
  var pp_line_length: Int = 100

  /* ------------------------------------------------------------------ aliases */

  private var aliases: List[(Any, String)] = Nil

  /** While aliases are set, the objects objs print as the corresponding names. */
  def alias_loop(objs: List[Any], names: List[String]): Unit =
    aliases = objs.zip(names) ::: aliases
  /** Removes all aliases. */
  def alias(): Unit = aliases = Nil
  /** While the alias is set, obj prints as name. */
  def alias(obj: Any, name: String): Unit = aliases = (obj, name) :: aliases
  private[printer] def find_alias(obj: Any): Option[String] =
    if (aliases.isEmpty) None
    else aliases.find(p => p._1.asInstanceOf[AnyRef] eq obj.asInstanceOf[AnyRef]).map(_._2)

  /* ------------------------------------------------------------------ printing */

  /** The printed form of obj at the given column, with the current line length. */
  def pp(obj: Any, indent: Int = 0): String = {
    val pe = new Prepenv(pp_line_length)
    pe.print(obj, indent)
    pe.out.toString
  }
  /** The printed form of obj. */
  def xpp(obj: Any): String = obj match {
    case s: String => s
    case _ => pp(obj, 0)
  }
  /** The printed form of obj on one line, cut to width characters ("..." marks a cut). */
  def xpp_one_line(obj: Any, width: Int): String = {
    val pe = new Prepenv(Prepobj.infinite)
    val str = pe.prep_obj(null, 0, obj).flatstring
    if (str.length <= width || width < 4) str else str.substring(0, width - 3) + "..."
  }
  /**
   * Prints obj at column indent with at most maxlines lines. The result is the printing
   * environment (its output and context tree) and whether lines were cut. With mark, a cut is
   * marked by a last line "...".
   */
  def xpp_trunc(obj: Any, indent: Int, maxlines: Int, mark: Boolean): (Prepenv, Boolean) = {
    val pe = new Prepenv(pp_line_length)
    pe.print(obj, indent)
    val str = pe.out.toString
    val lines = str.split("\n", -1)
    if (maxlines <= 0 || lines.length <= maxlines) (pe, false)
    else {
      val cut = lines.take(maxlines).mkString("\n")
      pe.out.clear()
      pe.out ++= cut
      if (mark) pe.out ++= "\n..."
      (pe, true)
    }
  }
  def xpp_truncated(obj: Any, indent: Int, maxlines: Int, mark: Boolean): String =
    xpp_trunc(obj, indent, maxlines, mark)._1.out.toString

  /** Text with the characters that HTML reserves escaped. */
  def htmlpp(obj: Any): String = xpp(obj).flatMap {
    case '<' => "&lt;"
    case '>' => "&gt;"
    case '&' => "&amp;"
    case '"' => "&quot;"
    case c => c.toString
  }

  /**
   * obj as XML. Lists, tuples and case classes become elements named by their kind ("LIST",
   * "PAIR", "TRIPLE", "QUAD", ..., "SEPT", and their components "FST", "SND", "QUAD1", ...; a case
   * class by its class name in upper case, its fields by their names in upper case); trans renames
   * them ("" leaves the element out and keeps its contents, a name with attributes gives the opening
   * tag), and the elements named in omit are left out entirely. Each entry of a list is an "LE".
   */
  def xml_print(obj: Any, trans: List[(String, String)], omit: List[String]): String = {
    val tmap = trans.toMap
    def esc(s: String) = htmlpp(s)
    def elem(name: String, body: String): String =
      if (omit.contains(name)) ""
      else tmap.get(name) match {
        case Some("") => body
        case Some(tag) => "<" + tag + ">" + body + "</" + tag.takeWhile(_ != ' ') + ">"
        case None => "<" + name + ">" + body + "</" + name + ">"
      }
    def tuplename(n: Int) = n match {
      case 2 => "PAIR" case 3 => "TRIPLE" case 4 => "QUAD" case 5 => "QUINT" case 7 => "SEPT" case 8 => "OCT" case _ => "TUPLE"
    }
    def rec(x: Any): String = x match {
      case null => ""
      // strings are XML already (their callers escape texts, e.g. with MoreStringFct.escape_lsgt)
      case s: String => s
      case l: Iterable[_] => elem("LIST", l.map(y => elem("LE", rec(y))).mkString)
      case o: Option[_] => o.map(rec).getOrElse("")
      case t: Product with Serializable if t.getClass.getName.startsWith("scala.Tuple") =>
        val name = tuplename(t.productArity)
        elem(name, t.productIterator.zipWithIndex.map { case (y, i) =>
          elem(if (name == "PAIR") List("FST", "SND")(i) else name + (i + 1), rec(y)) }.mkString)
      case k: KivType if !k.isInstanceOf[Product] => esc(xpp(k))
      case p: Product if p.productArity > 0 && !isprintedp(p) =>
        elem(p.productPrefix.toUpperCase, p.productIterator.zip(p.productElementNames).map { case (y, n) => elem(n.toUpperCase, rec(y)) }.mkString)
      case _ => esc(xpp(x))
    }
    rec(obj)
  }
  private def isprintedp(p: Product): Boolean = p match {
    case _: kiv.expr.PExpr | _: kiv.expr.Type | _: kiv.proof.Seq => true
    case _ => false
  }

  /* ------------------------------------------------------------------ format */

  /** The text of the format string fmt with its directives applied to args. */
  def lformat(fmt: String, args: Any*): String = new Formatter(fmt).run(args.toList)
  /** Same as lformat. */
  def xformat(fmt: String, args: Any*): String = new Formatter(fmt).run(args.toList)

  /** The aesthetic form of an argument: strings as they are, other objects printed. */
  def princ(x: Any): String = x match {
    case null => "NIL"
    case s: String => s
    case c: Char => c.toString
    case s: Symbol => s.name
    case _ => xpp(x)
  }

  private val cardinals = Vector("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
    "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen")
  private val tens = Vector("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")
  private val ordinals = Vector("zeroth", "first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth",
    "ninth", "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth", "sixteenth", "seventeenth",
    "eighteenth", "nineteenth")
  def cardinal(n: BigInt): String =
    if (n < 0) "minus " + cardinal(-n)
    else if (n < 20) cardinals(n.toInt)
    else if (n < 100) tens((n / 10).toInt) + (if (n % 10 == 0) "" else "-" + cardinals((n % 10).toInt))
    else if (n < 1000) cardinals((n / 100).toInt) + " hundred" + (if (n % 100 == 0) "" else " " + cardinal(n % 100))
    else if (n < 1000000) cardinal(n / 1000) + " thousand" + (if (n % 1000 == 0) "" else " " + cardinal(n % 1000))
    else n.toString
  def ordinal(n: BigInt): String =
    if (n < 0) "minus " + ordinal(-n)
    else if (n < 20) ordinals(n.toInt)
    else if (n < 100 && n % 10 == 0) tens((n / 10).toInt).dropRight(1) + "ieth"
    else if (n < 100) tens((n / 10).toInt) + "-" + ordinals((n % 10).toInt)
    else n.toString + "th"

  private def toint(x: Any): Option[BigInt] = x match {
    case i: Int => Some(BigInt(i))
    case l: Long => Some(BigInt(l))
    case b: BigInt => Some(b)
    case s: Short => Some(BigInt(s.toInt))
    case _ => None
  }
  private def tolist(x: Any): List[Any] = x match {
    case null => Nil
    case l: Iterable[_] => l.toList
    case a: Array[_] => a.toList
    case o: Option[_] => o.toList
    case p: Product if p.getClass.getName.startsWith("scala.Tuple") => p.productIterator.toList
    case y => List(y)
  }

  /** Ends an iteration (~^). */
  private class Escape extends RuntimeException(null, null, false, false)

  private class Formatter(fmt: String) {
    private val out = new StringBuilder

    private def column: Int = { val i = out.lastIndexOf('\n'); out.length - i - 1 }

    def run(args: List[Any]): String = {
      try exec(0, fmt.length, args) catch { case _: Escape => }
      out.toString
    }

    /** Finds the directive character of the directive that starts after the tilde at i. */
    private def parse(i: Int): (List[String], Boolean, Boolean, Int) = {
      var j = i + 1
      val params = new scala.collection.mutable.ListBuffer[String]()
      var cur = new StringBuilder
      var colon = false
      var at = false
      var go = true
      while (go && j < fmt.length) {
        val c = fmt(j)
        if (c.isDigit || (c == '-' && cur.isEmpty) || c == 'V' || c == 'v' || c == '#') { cur += c; j += 1 }
        else if (c == '\'' && j + 1 < fmt.length) { cur += c; cur += fmt(j + 1); j += 2 }
        else if (c == ',') { params += cur.toString; cur = new StringBuilder; j += 1 }
        else if (c == ':') { colon = true; j += 1 }
        else if (c == '@') { at = true; j += 1 }
        else go = false
      }
      if (cur.nonEmpty) params += cur.toString
      (params.toList, colon, at, j)
    }

    /** The position of the directive that closes the one opening at start, and the clause starts. */
    private def matching(start: Int, open: Char, close: Char): (Int, List[Int], Int) = {
      var depth = 0
      var j = start
      val seps = new scala.collection.mutable.ListBuffer[Int]()
      while (j < fmt.length) {
        if (fmt(j) == '~' && j + 1 < fmt.length) {
          val (_, _, _, k) = parse(j)
          if (k < fmt.length) {
            val d = fmt(k)
            if (d == '{' || d == '[' || d == '(' || d == '<') depth += 1
            else if (d == '}' || d == ']' || d == ')' || d == '>') {
              if (depth == 0) {
                if (d == close) return (j, seps.toList, k + 1) else return (-1, Nil, -1)
              }
              depth -= 1
            }
            else if (d == ';' && depth == 0) seps += j
          }
          j = k + 1
        } else j += 1
      }
      (-1, Nil, -1)
    }

    private def pad(s: String, width: Int, left: Boolean): String =
      if (s.length >= width) s else if (left) " " * (width - s.length) + s else s + " " * (width - s.length)

    /** Executes fmt from from to to on args and returns the arguments that are left. */
    private def exec(from: Int, to: Int, args0: List[Any]): List[Any] = {
      var args = args0
      var prev: Any = null
      def next(): Any = args match {
        case a :: rest => args = rest; prev = a; a
        case Nil => null
      }
      def param(ps: List[String], n: Int): Option[Int] = ps.lift(n) match {
        case Some("V") | Some("v") => toint(next()).map(_.toInt)
        case Some("#") => Some(args.length)
        case Some(s) if s.nonEmpty && s.forall(c => c.isDigit || c == '-') => Some(s.toInt)
        case _ => None
      }
      var i = from
      while (i < to) {
        val c = fmt(i)
        if (c != '~' || i + 1 >= to) { out += c; i += 1 }
        else {
          val (ps, colon, at, j) = parse(i)
          if (j >= to) { out ++= fmt.substring(i, to); i = to }
          else {
            val d = fmt(j)
            i = j + 1
            d match {
              case 'A' | 'a' =>
                val n = param(ps, 0)
                val s = princ(next())
                out ++= n.map(pad(s, _, at)).getOrElse(s)
              case 'S' | 's' =>
                val n = param(ps, 0)
                val s = next() match {
                  case str: String => "\"" + str + "\""
                  case x => princ(x)
                }
                out ++= n.map(pad(s, _, at)).getOrElse(s)
              case 'D' | 'd' =>
                val n = param(ps, 0)
                val s = next() match {
                  case x if toint(x).isDefined => toint(x).get.toString
                  case x => princ(x)
                }
                out ++= n.map(pad(s, _, true)).getOrElse(s)
              case 'R' | 'r' =>
                val x = next()
                out ++= toint(x).map(n => if (colon) ordinal(n) else cardinal(n)).getOrElse(princ(x))
              case 'P' | 'p' =>
                val x = if (colon) prev else next()
                val one = toint(x).contains(BigInt(1))
                out ++= (if (at) (if (one) "y" else "ies") else if (one) "" else "s")
              case 'C' | 'c' => out ++= princ(next())
              case '%' => out ++= "\n" * param(ps, 0).getOrElse(1)
              case '&' =>
                if (out.nonEmpty && out.last != '\n') out += '\n'
                out ++= "\n" * (param(ps, 0).getOrElse(1) - 1)
              case '|' => out ++= "\f" * param(ps, 0).getOrElse(1)
              case '~' => out ++= "~" * param(ps, 0).getOrElse(1)
              case 'T' | 't' =>
                val n = param(ps, 0).getOrElse(1)
                val col = column
                out ++= (if (col < n) " " * (n - col) else " ")
              case '*' =>
                val n = param(ps, 0).getOrElse(1)
                if (colon) () else (1 to n).foreach(_ => next())
              case '\n' =>
                while (i < to && (fmt(i) == ' ' || fmt(i) == '\t')) i += 1
              case '^' => if (args.isEmpty) throw new Escape
              case '{' =>
                val (close, _, after) = matching(i, '{', '}')
                if (close < 0) out += '{'
                else {
                  val body = (i, close)
                  val arg = next()
                  val items = tolist(arg)
                  if (colon) {
                    for (item <- items) {
                      try exec(body._1, body._2, tolist(item)) catch { case _: Escape => }
                    }
                  } else {
                    var rest = items
                    while (rest.nonEmpty) {
                      val before = rest
                      try rest = exec(body._1, body._2, rest) catch { case _: Escape => rest = Nil }
                      // a body that uses no argument would loop for ever
                      if (rest eq before) rest = Nil
                    }
                  }
                  i = after
                }
              case '[' =>
                val (close, seps, after) = matching(i, '[', ']')
                if (close < 0) out += '['
                else {
                  val starts = i :: seps.map(s => parse(s)._4 + 1)
                  val ends = seps ::: List(close)
                  val clauses = starts.zip(ends)
                  val idx =
                    if (colon) { if (next() match { case b: Boolean => b case null => false case None => false case Nil => false case _ => true }) 1 else 0 }
                    else if (at) {
                      val x = args.headOption.orNull
                      if (x == null || x == false || x == None || x == Nil) { next(); -1 } else 0
                    }
                    else param(ps, 0).getOrElse(toint(next()).map(_.toInt).getOrElse(-1))
                  if (idx >= 0 && idx < clauses.length) args = exec(clauses(idx)._1, clauses(idx)._2, args)
                  i = after
                }
              case ';' | ']' | '}' => ()
              case ' ' => out += ' '
              case other => out += other
            }
          }
        }
      }
      args
    }
  }
}
