package kiv.parser

import kiv.expr.{Expr, Op, Xov}
import kiv.heuristic.Pattern
import kiv.mvmatch.PatExpr
import kiv.proof.Seq
import kiv.rule.{ApplyLemmaarg, Emptyarg, Rewritearg, Rulearg}
import kiv.prog.Proc
import kiv.signature.{MVentry, Sigentry}
import kiv.util.Parsererror

/**
 * The grammar of expressions, programs and sequents (with the meta variables of patterns): a
 * recursive descent parser with precedence climbing that reads the tokens of the parser's lexer
 * and builds located parse trees (PreExpr, PreProg, PreSeq).
 *
 * Operations are looked up in the parser signature: prioint 0 is an ordinary operation (written
 * f(t1, ..., tn) or as a constant), -1 a prefix and 1 a postfix operation of one argument, and
 * an absolute value from 2 to 15 an infix operation of two arguments that binds the stronger the
 * larger the value. Formulas may use the ASCII spellings "and", "or", "->", "<->", "not", "!=",
 * "<=", ">=" of the logical symbols.
 */
class Grammar(parser: Parse) {
  private val tokens: Array[Token] = {
    val all = parser.lexer.all_tokens()
    val eofloc = all.lastOption.map(t => Location(t.loc.line, t.loc.column + t.loc.length, t.loc.endpos, t.loc.endpos))
      .getOrElse(Location(0, 0, 0, 0))
    (all :+ Token(Token.EOF, "", eofloc)).toArray
  }
  private var index = 0

  private def peek: Token = tokens(index)
  private def peek(k: Int): Token = tokens((index + k) min (tokens.length - 1))
  private def next(): Token = { val t = tokens(index); if (!t.eofp) index += 1; t }
  private def at(s: String): Boolean = peek.is(s)
  private def accept(s: String): Boolean = if (at(s)) { next(); true } else false

  private def fail(msg: String, tok: Token = peek): Nothing =
    throw Parsererror(msg + (if (tok.eofp) " at the end of the text." else " at \"" + tok.text + "\"."), tok.loc)

  private def expect(s: String): Token = if (at(s)) next() else fail("Expected \"" + s + "\"")

  private def sal(t: Token): StringAndLocation = StringAndLocation(t.text, t.loc)

  private def span(from: Location, to: Location): Location = from union to

  private def lastloc: Location = tokens((index - 1) max 0).loc

  /** Parses what the goal asks for and checks that the whole text was read. */
  def parse_to_end[A](f: => A): A = {
    val res = f
    if (!peek.eofp) fail("Unexpected symbol")
    res
  }

  // ------------------------------------------------------------ symbols of the signature

  /** The logical symbols under their ASCII spellings. */
  private val ascii_symbols: Map[String, String] =
    Map("and" -> "∧", "or" -> "∨", "->" -> "→", "<->" -> "↔", "not" -> "¬", "!=" -> "≠", "<=" -> "≤", ">=" -> "≥",
        "all" -> "∀", "ex" -> "∃", "lambda" -> "λ")

  private def canonical(s: String): String = ascii_symbols.getOrElse(s, s)

  /** The entries of the parser signature and the predefined ones (logical operations, meta variables). */
  private def entries(s: String): List[Sigentry] = parser.sig_entries(Symbol(canonical(s)))

  private def ops(s: String): List[Op] = entries(s) collect { case op: Op => op }

  /** The variables of the symbol, also those declared without its final digits (n0 for n). */
  private def xovs(s: String): List[Xov] = parser.sig_xovs(Symbol(s))

  private def procs(s: String): List[Proc] = entries(s) collect { case p: Proc => p }

  private def metavarp(t: Token): Boolean = t.metavarp || (entries(t.text) exists (_.isInstanceOf[MVentry]))

  private def prio(s: String): Option[Int] = ops(s).headOption.map(_.prioint)

  /** The number of arguments of the operation (0 for constants). */
  private def arity(s: String): Int = ops(s).headOption.map(_.typ.typelist.length).getOrElse(0)

  private val temporal_prefix = Set("\\G", "\\F", "\\X", "\\W", "\\A", "\\E", "\\P", "□", "◇", "○", "•")
  private val temporal_infix = Map("until" -> 5, "unless" -> 5, "-+->" -> 5, "\\U" -> 5, "\\Un" -> 5)
  private val quantifiers = Set("∀", "∃", "λ")
  private val strength_not = 45
  private val strength_prefix = 150
  private val strength_postfix = 160

  /** The binding strength of a binary operator token, 0 if it is none. */
  private def infix_strength(t: Token): Int =
    if (t.kind != Token.SYMBOL) 0
    else temporal_infix.get(t.text) match {
      case Some(s) => s
      case None => prio(t.text) match {
        case Some(p) if p != 0 && p.abs < 16 && arity(t.text) == 2 => p.abs * 10
        case _ => 0
      }
    }

  private def right_assoc(t: Token): Boolean = canonical(t.text) == "→" || temporal_infix.contains(t.text)

  private def prefixp(t: Token): Boolean =
    t.kind == Token.SYMBOL && (temporal_prefix(t.text) || (prio(t.text).contains(-1) && arity(t.text) == 1))

  private def postfixp(t: Token): Boolean = t.kind == Token.SYMBOL && prio(t.text).contains(1) && arity(t.text) == 1

  // ------------------------------------------------------------ expressions

  /** An expression: quantified formulas extend as far to the right as possible. */
  def expr(): PreExpr = binary(0)

  private def quantifierp(t: Token): Boolean = t.kind == Token.SYMBOL && quantifiers(canonical(t.text))

  private def quantified(): PreExpr = {
    val q = next()
    val vl = varlist(".")
    expect(".")
    val body = expr()
    val loc = span(q.loc, body.location.getOrElse(q.loc))
    canonical(q.text) match {
      case "∀" => PreAll(loc, vl, body)
      case "∃" => PreEx(loc, vl, body)
      case _ => PreLambda(loc, vl, body)
    }
  }

  private def binary(minstrength: Int): PreExpr = {
    var left = unary()
    var continue = true
    while (continue) {
      val t = peek
      val s = infix_strength(t)
      if (s > minstrength) {
        next()
        val right = if (quantifierp(peek)) quantified() else binary(if (right_assoc(t)) s - 1 else s)
        left = mk_binary(t, left, right)
      } else continue = false
    }
    left
  }

  private def mk_binary(t: Token, left: PreExpr, right: PreExpr): PreExpr = t.text match {
    case "until" | "\\U" => PreUntil(left, right)
    case "unless" | "\\Un" => PreUnless(left, right)
    case "-+->" => PreSustains(left, right)
    case _ => mk_ap(t, List(left, right))
  }

  private def mk_op(t: Token): PreExpr =
    if (metavarp(t)) PreMetaVar(SymbolAndLocation(Symbol(t.text), t.loc))
    else {
      val sym = Symbol(canonical(t.text))
      val candidates = ops(t.text)
      if (candidates.isEmpty && xovs(t.text).isEmpty) fail("Unknown operation", t)
      PreOp(sym, Nil, Nil, candidates.map(op => kiv.expr.InstOp(op, op.typ)), List(t.loc))
    }

  private def mk_ap(t: Token, args: List[PreExpr]): PreExpr = {
    val res = PreAp(mk_op(t), args)
    res
  }

  private def unary(): PreExpr = {
    val t = peek
    if (quantifierp(t)) quantified()
    else if (t.kind == Token.SYMBOL && temporal_prefix(t.text)) {
      next()
      val arg = if (quantifierp(peek)) quantified() else binary(strength_not)
      val loc = span(t.loc, arg.location.getOrElse(t.loc))
      t.text match {
        case "\\G" | "□" => PreAlw(loc, arg)
        case "\\F" | "◇" => PreEv(loc, arg)
        case "\\X" | "○" => PreSnx(loc, arg)
        case "\\W" | "•" => PreWnx(loc, arg)
        case "\\A" => PrePall(loc, arg)
        case "\\E" => PrePex(loc, arg)
        case _ => PreStar(arg)
      }
    } else if (prefixp(t)) {
      next()
      val strength = if (canonical(t.text) == "¬") strength_not else strength_prefix
      val arg = if (quantifierp(peek)) quantified() else binary(strength)
      mk_ap(t, List(arg))
    } else postfix(primary())
  }

  private def postfix(e0: PreExpr): PreExpr = {
    var e = e0
    while ((postfixp(peek) && infix_strength(peek) == 0) || at("star") || tupselp(peek)) {
      val t = next()
      e = if (t.text == "star") PreStar(e)
          else if (tupselp(t)) {
            // the selector of component k of a tuple with up to 9 components (type inference chooses)
            val k = t.text.tail.toInt
            val sels = ((k max 2) to (k max 9)).toList.map(n => kiv.signature.GlobalSig.mktupsel(k, n))
            PreAp(PreOp(Symbol(t.text), Nil, Nil, sels.map(op => kiv.expr.InstOp(op, op.typ)), List(t.loc)), List(e))
          } else mk_ap(t, List(e))
    }
    e
  }

  /** Arguments in parentheses, separated by commas. */
  private def arguments(): List[PreExpr] = {
    expect("(")
    if (accept(")")) Nil
    else {
      val args = sep_by(",")(expr_or_ternary())
      expect(")")
      args
    }
  }

  private def sep_by[A](sep: String)(f: => A): List[A] = {
    val first = f
    var res = List(first)
    while (accept(sep)) res = f :: res
    res.reverse
  }

  private def primary(): PreExpr = {
    val t = peek
    t.kind match {
      case Token.NUMBER => next(); PreNumint(BigInt(t.text), Nil, t.loc)
      case Token.STRING => next(); PreNumstring(t.text.substring(1, t.text.length - 1), null, t.loc)
      case Token.EOF => fail("Expression expected")
      case Token.DELIM => t.text match {
        case "(" =>
          // a parenthesized function (a lambda expression) may be applied: (λ x. t)(a)
          val e = parenthesized()
          if (at("(")) PreAp(e, arguments()) else e
        case "[:" => box()
        case "[" => classic_box()
        case _ => fail("Expression expected")
      }
      case _ => t.text match {
        case "last" => next(); PreLaststep(t.loc)
        case "blocked" => next(); PreBlocked(t.loc)
        case "lastexc" =>
          next()
          val args = if (at("(")) arguments() else Nil
          PreLastExc(span(t.loc, lastloc), args.headOption)
        case "\\<:" => diamond()
        case "\\<" | "⟨" =>
          // the diamond "\< prog \> fma" (the program terminates and fma holds afterwards)
          next()
          val p = prog()
          val close = if (at("⟩")) next() else expect("\\>")
          val (fma, esl) = postformula()
          PreDia(span(t.loc, close.loc), p, fma, esl)
        case "\\<|" | "⟨|" =>
          next()
          val p = prog()
          val close = if (at("|⟩")) next() else expect("\\|>")
          val (fma, esl) = postformula()
          PreSdia(span(t.loc, close.loc), p, fma, esl)
        case "tlprefix" =>
          next()
          val args = arguments()
          if (args.length != 2) fail("tlprefix needs two arguments", t)
          PreTlprefix(span(t.loc, lastloc), args.head, args(1))
        case _ if primed(t).isDefined =>
          next()
          primed(t).get match {
            case (x, 1) => PrePrime(x)
            case (x, _) => PreDprime(x)
          }
        case _ if abbreviation(t).isDefined =>
          next()
          val head = PreAbbreviation(SymbolAndLocation(Symbol(t.text), t.loc), abbreviation(t).get)
          if (at("(")) PreAp(head, arguments()) else head
        case _ =>
          next()
          val head =
            if (metavarp(t)) PreMetaVar(SymbolAndLocation(Symbol(t.text), t.loc))
            else xovs(t.text) match {
              case x :: _ if ops(t.text).isEmpty => PreXov(x, t.loc)
              case _ => mk_op(t)
            }
          if (at("(")) PreAp(head, arguments()) else head
      }
    }
  }

  /**
   * The expression that the symbol abbreviates (Parse.set_parser_abbreviations), if it is no
   * symbol of the signature (the first of several expressions).
   */
  private def abbreviation(t: Token): Option[Expr] =
    if (t.kind != Token.SYMBOL || entries(t.text).nonEmpty || xovs(t.text).nonEmpty || metavarp(t)) None
    else Parse.get_parser_abbreviations().find(_._1 == Symbol(t.text)).flatMap(_._2.headOption)

  /**
   * A primed variable x' or double primed variable x'' (or meta variable $x', $x'') that is no
   * symbol of its own: the variable and the number of primes.
   */
  private def primed(t: Token): Option[(PreExpr, Int)] = {
    val n = if (t.text.endsWith("''")) 2 else if (t.text.endsWith("'")) 1 else 0
    if (n == 0 || t.kind != Token.SYMBOL || t.text.length <= n || entries(t.text).nonEmpty || xovs(t.text).nonEmpty) None
    else {
      val base = t.text.dropRight(n)
      if ((base.startsWith("$") && base.length > 1) || entries(base).exists(_.isInstanceOf[MVentry]))
        Some((PreMetaVar(SymbolAndLocation(Symbol(base), t.loc)), n))
      else xovs(base) match {
        case x :: _ => Some((PreXov(x, t.loc), n))
        case Nil => None
      }
    }
  }

  /**
   * A parenthesized expression. Inside parentheses "a :: b; c" and "a \: b; c" are the
   * three-part temporal forms, written as applications of "::" or "\:".
   */
  private def parenthesized(): PreExpr = {
    val open = expect("(")
    val res = expr_or_ternary()
    val parts = if (at(",")) { next(); res :: sep_by(",")(expr()) } else Nil
    expect(")")
    if (parts.isEmpty) res
    else {
      // a tuple (t1, ..., tn)
      val op = kiv.signature.GlobalSig.mktupconstr(parts.length)
      PreAp(PreOp(kiv.signature.GlobalSig.tupconstrsym, Nil, Nil, List(kiv.expr.InstOp(op, op.typ)), List(open.loc)), parts)
    }
  }

  /** The selector of a tuple component, ".k". */
  private def tupselp(t: Token): Boolean = t.kind == Token.SYMBOL && t.text.length > 1 && t.text(0) == '.' && t.text.tail.forall(_.isDigit)

  private def expr_or_ternary(): PreExpr = {
    val e = expr()
    if (at("::") || at("\\:") || at("⊃")) {
      // (b :: t1; t2) is the conditional: t1 if b holds, else t2
      val t = next()
      val e2 = expr()
      expect(";")
      val e3 = expr()
      PreAp(PreOp(Symbol("⊃"), Nil, Nil, ops("⊃").map(op => kiv.expr.InstOp(op, op.typ)), List(t.loc)), List(e, e2, e3))
    } else e
  }

  /** The formula after a box or diamond, with optional exception specifications "(fma; esl)". */
  private def postformula(): (PreExpr, PreEsl1) = {
    if (at("(") && has_toplevel_semicolon()) {
      expect("(")
      val fma = expr()
      expect(";")
      val excs = sep_by(",")(excspec())
      expect(")")
      (fma, PreEsl1(excs))
    } else (binary(strength_not), PreEsl1(Nil))
  }

  /** Whether the parenthesis at the current token contains a ";" at its own level. */
  private def has_toplevel_semicolon(): Boolean = {
    var depth = 0
    var k = 0
    var res = false
    var done = false
    while (!done) {
      val t = peek(k)
      if (t.eofp) done = true
      else if (t.kind == Token.DELIM && (t.text == "(" || t.text == "[" || t.text == "[:" || t.text == "{") || t.is("\\<") || t.is("⟨") || t.is("\\<|") || t.is("⟨|") || t.is("\\<:")) depth += 1
      else if (t.kind == Token.DELIM && (t.text == ")" || t.text == "]" || t.text == "}") || t.is("\\>") || t.is("⟩") || t.is("\\|>") || t.is("|⟩")) { depth -= 1; if (depth == 0) done = true }
      else if (depth == 1 && (t.is(";"))) { res = true; done = true }
      else if (depth == 1 && (t.is("::") || t.is("\\:") || t.is("⊃"))) done = true
      k += 1
    }
    res
  }

  private def excspec(): PreExceptionSpecification = {
    if (metavarp(peek) && (peek(1).is(")") || peek(1).is(","))) PreMetaExceptionSpecification(PreMetaVar(SymbolAndLocation(Symbol(next().text), lastloc)))
    else if (peek(1).is(":")) {
      val op = mk_op(next())
      expect(":")
      PreOpExceptionSpecification(op, expr())
    } else PreDefaultExceptionSpecification(expr())
  }

  /** "[: vl | prog]", "[: vl | rely, guar, inv, prog] fma" */
  private def box(): PreExpr = {
    val open = expect("[:")
    val vl = if (at("|")) PreVl1(Nil) else varlist("|")
    expect("|")
    val parts = box_parts()
    val close = expect("]")
    parts match {
      case List(p) => PreVarprogexpr(open.loc, vl, p, close.loc)
      case List(rely, guar, inv, p) =>
        val (fma, esl) = postformula()
        PreRgbox(open.loc, vl, as_expr(rely), as_expr(guar), as_expr(inv), p, fma, esl, close.loc)
      case _ => fail("A box has a program, or rely, guarantee, invariant and program", open)
    }
  }

  /** "\<: vl | rely, guar, inv, run, prog \> fma" */
  private def diamond(): PreExpr = {
    val open = next()
    val vl = if (at("|")) PreVl1(Nil) else varlist("|")
    expect("|")
    val parts = box_parts()
    val close = expect("\\>")
    parts match {
      case List(rely, guar, inv, run, p) =>
        val (fma, esl) = postformula()
        PreRgdia(open.loc, vl, as_expr(rely), as_expr(guar), as_expr(inv), as_expr(run), p, fma, esl, close.loc)
      case List(rely, guar, inv, p) =>
        // without a run condition the program may run forever
        val (fma, esl) = postformula()
        val run = PreOp(Symbol("true"), Nil, Nil, ops("true").map(op => kiv.expr.InstOp(op, op.typ)), Nil)
        PreRgdia(open.loc, vl, as_expr(rely), as_expr(guar), as_expr(inv), run, p, fma, esl, close.loc)
      case _ => fail("A diamond has rely, guarantee, invariant, run condition and program", open)
    }
  }

  /** "[prog] fma", "[PL fma]" as a formula is the program's box. */
  private def classic_box(): PreExpr = {
    val open = expect("[")
    val p = prog()
    val close = expect("]")
    val (fma, esl) = postformula()
    PreBox(span(open.loc, close.loc), p, fma, esl)
  }

  private def as_expr(p: PrePExpr): PreExpr = p match {
    case e: PreExpr => e
    case _ => fail("Formula expected")
  }

  /** The parts of a box or diamond: formulas (rely, guarantee, ...) separated by commas, and the program last. */
  private def box_parts(): List[PrePExpr] = {
    val res = List.newBuilder[PrePExpr]
    var continue = true
    while (continue) {
      if (last_part()) { res += prog(); continue = false }
      else { res += expr(); expect(",") }
    }
    res.result()
  }

  /** Whether the part at the current token is the last one of a box (no "," follows at its level). */
  private def last_part(): Boolean = {
    var depth = 0
    var k = 0
    var res = true
    var done = false
    while (!done) {
      val t = peek(k)
      if (t.eofp) done = true
      else if (t.kind == Token.DELIM && (t.text == "(" || t.text == "[" || t.text == "[:" || t.text == "{")) depth += 1
      else if (t.is("\\<:") || t.is("\\<|") || t.is("\\<") || t.is("⟨") || t.is("⟨|")) depth += 1
      else if (t.kind == Token.DELIM && (t.text == ")" || t.text == "]" || t.text == "}")) { if (depth == 0) done = true else depth -= 1 }
      else if (t.is("\\>") || t.is("\\|>") || t.is("⟩") || t.is("|⟩")) { if (depth == 0) done = true else depth -= 1 }
      else if (depth == 0 && t.is(",")) { res = false; done = true }
      k += 1
    }
    res
  }

  // ------------------------------------------------------------ programs

  private val prog_keywords = Set("skip", "abort", "pblocked", "if", "if*", "while", "while*", "let", "let*", "choose",
    "choose*", "forall\\||", "await", "try", "throw", "atomic", "loop", "return", "when", "match")

  private def prog_start(t: Token): Boolean =
    (t.kind == Token.SYMBOL && (prog_keywords(t.text) || t.text.startsWith("forall\\||"))) || t.is("{") || (t.is("[") && peek(1).is("PL"))

  /** The interleaving operators of programs ("\||nf", "\<||nfb", ...) and the parallel ones "||", "||s", "||r". */
  private def interleave_op(t: Token): Boolean = t.kind == Token.SYMBOL &&
    (t.text.startsWith("\\||") || t.text.startsWith("\\<||") || t.text == "||" || t.text == "||s" || t.text == "||r")

  private def prog_infix(t: Token): Boolean = interleave_op(t) || (t.kind == Token.SYMBOL && (t.text == "or" || t.text == "or*" || t.text == "∨"))

  /** A program: sequential composition of parallel compositions. */
  def prog(): PrePExpr = {
    val first = prog_par()
    if (accept(";")) PreComp(first, prog()) else first
  }

  private def prog_par(): PrePExpr = {
    val (lbl1, p1) = labelled_prog()
    if (prog_infix(peek)) {
      val t = next()
      val (lbl2, p2) = labelled_prog()
      t.text match {
        case "or" | "∨" => PrePor(p1, sal(t), p2)
        case "or*" => PreItlpor(p1, sal(t), p2)
        case "||" => PreApar(p1, p2)
        case "||s" => PreSpar(p1, p2)
        case "||r" => PreRpar(p1, p2)
        // a component without label has label false, which restricts the other's steps in nothing
        // (Nfpar: a component steps unblocked only where the other's label is false)
        case _ => PreIntPar(lbl1.getOrElse(PreOp(Symbol("false"), Nil, Nil, Nil, Nil)), p1,
          lbl2.getOrElse(PreOp(Symbol("false"), Nil, Nil, Nil, Nil)), p2, !t.text.contains("nf"), t.text)
      }
    } else p1
  }

  /** "label ::- prog" (the label of a component of an interleaving) or a program. */
  private def labelled_prog(): (Option[PreExpr], PrePExpr) = {
    if (!prog_start(peek) && has_label_ahead()) {
      val lbl = expr()
      expect("::-")
      (Some(lbl), if (!prog_start(peek) && has_label_ahead()) prog_par() else prog_unit())
    } else (None, prog_unit())
  }

  private def has_label_ahead(): Boolean = {
    var depth = 0
    var k = 0
    var res = false
    var done = false
    while (!done) {
      val t = peek(k)
      if (t.eofp) done = true
      else if (t.kind == Token.DELIM && (t.text == "(" || t.text == "[" || t.text == "[:" || t.text == "{")) depth += 1
      else if (t.kind == Token.DELIM && (t.text == ")" || t.text == "]" || t.text == "}")) { if (depth == 0) done = true else depth -= 1 }
      else if (depth == 0 && (t.is(",") || t.is(";") || t.is("\\>") || interleave_op(t))) done = true
      else if (depth == 0 && t.is("::-")) { res = true; done = true }
      k += 1
    }
    res
  }

  private def prog_unit(): PrePExpr = {
    val t = peek
    t.text match {
      case "skip" if t.kind == Token.SYMBOL => next(); PreSkip(sal(t))
      case "abort" if t.kind == Token.SYMBOL => next(); PreAbort(sal(t))
      case "pblocked" if t.kind == Token.SYMBOL => next(); PrePblocked(sal(t))
      case "if" | "if*" if t.kind == Token.SYMBOL =>
        next()
        val bxp = expr()
        val thent = expect("then")
        val p1 = prog_unit()
        val (elset, p2) = if (at("else")) { val e = next(); (Some(sal(e)), Some(prog_unit())) } else (None, None)
        if (t.text == "if") PreIf(sal(t), bxp, sal(thent), p1, elset, p2) else PreItlIf(sal(t), bxp, sal(thent), p1, elset, p2)
      case "while" | "while*" if t.kind == Token.SYMBOL =>
        next()
        val bxp = expr()
        val dot = expect("do")
        val p = prog_unit()
        if (t.text == "while") PreWhile(sal(t), bxp, sal(dot), p) else PreItlWhile(sal(t), bxp, sal(dot), p)
      case "let" | "let*" if t.kind == Token.SYMBOL =>
        next()
        val vdl = vardecls()
        val int = expect("in")
        val p = prog_unit()
        if (t.text == "let") PreLet(sal(t), vdl, sal(int), p) else PreItllet(sal(t), vdl, sal(int), p)
      case "choose" | "choose*" if t.kind == Token.SYMBOL =>
        next()
        val vl = varlist("with", "in")
        val (witht, bxp) = if (at("with")) { val w = next(); (Some(sal(w)), expr()) } else (None, PreOp(Symbol("true"), Nil, Nil, Nil, Nil))
        val int = expect("in")
        val p1 = prog_unit()
        val (ifnonet, p2) = if (at("ifnone")) { val i = next(); (Some(sal(i)), Some(prog_unit())) } else (None, None)
        if (t.text == "choose") PreChoose(sal(t), vl, witht, bxp, sal(int), p1, ifnonet, p2)
        else PreItlchoose(sal(t), vl, witht, bxp, sal(int), p1, ifnonet, p2)
      case f if t.kind == Token.SYMBOL && f.startsWith("forall\\||") =>
        next()
        val vl = varlist("with", "do")
        val (witht, bxp) = if (at("with")) { val w = next(); (Some(sal(w)), expr()) } else (None, PreOp(Symbol("true"), Nil, Nil, Nil, Nil))
        val dot = expect("do")
        val p = prog_unit()
        PreForall(sal(t), vl, witht, bxp, sal(dot), p, None)
      case "atomic" if t.kind == Token.SYMBOL =>
        next()
        val bxp = if (at("{")) PreOp(Symbol("true"), Nil, Nil, ops("true").map(op => kiv.expr.InstOp(op, op.typ)), Nil) else expr()
        expect("{")
        val p = prog()
        expect("}")
        PreAtomic(sal(t), kiv.prog.NoMover, bxp, p)
      case "throw" if t.kind == Token.SYMBOL =>
        next()
        PreThrow(mk_op(next()), sal(t))
      case "await" if t.kind == Token.SYMBOL =>
        next()
        PreAwait(sal(t), expr())
      case "when" if t.kind == Token.SYMBOL =>
        next()
        PreWhen(sal(t), prog_unit())
      case "loop" if t.kind == Token.SYMBOL =>
        // "loop prog times cxp"
        next()
        val p = prog_unit()
        val timest = expect("times")
        PreLoop(sal(t), p, sal(timest), expr())
      case "return" if t.kind == Token.SYMBOL =>
        // "return", "return :- label", "return expr", "return :- label expr"
        next()
        val (optlabel, labeltokens) =
          if (at(":-")) { val lt = next(); val l = next(); (Some(sal(l)), List(sal(lt))) } else (None, Nil)
        val optexpr = if (prog_end(peek)) None else Some(expr())
        PreReturnProg(sal(t), optlabel, optexpr, labeltokens)
      case "match" if t.kind == Token.SYMBOL =>
        // "match x with { case pat -> prog; ... }"
        next()
        val xt = next()
        val x = xovs(xt.text) match {
          case x :: _ => PreXov(x, xt.loc)
          case Nil => fail("Unknown variable", xt)
        }
        expect("with")
        expect("{")
        val cases = if (at("}")) Nil else sep_by(";")(matchcase())
        expect("}")
        PreMatchProg(x, cases, sal(t))
      case "try" if t.kind == Token.SYMBOL =>
        next()
        expect("{")
        val p = prog()
        expect("}")
        val catcht = expect("catch")
        expect("{")
        val handlers = if (metavarp(peek) && peek(1).is("}")) List(PreMetaHandler(PreMetaVar(SymbolAndLocation(Symbol(next().text), lastloc)))) else sep_by(";")(handler())
        expect("}")
        PreTryCatch(p, PreEhl1(handlers), sal(t), sal(catcht))
      case "{" if t.kind == Token.DELIM =>
        next()
        val p = prog()
        expect("}")
        if (at("star")) { val s = next(); PrePstar(p, sal(s)) } else p
      case "[" if t.kind == Token.DELIM && peek(1).is("PL") =>
        next(); next()
        val fma = expr()
        val close = expect("]")
        PreExprprog(t.loc, fma, close.loc)
      case "(" if t.kind == Token.DELIM =>
        next()
        val p = prog()
        expect(")")
        p
      case _ if t.kind == Token.SYMBOL && peek(1).is(":") && !metavarp(t) && !prog_keywords(t.text) &&
          xovs(t.text).isEmpty && ops(t.text).isEmpty && procs(t.text).isEmpty =>
        // the labelled program "label: prog", or the label alone
        next(); next()
        PreLabeled(sal(t), None, PreSubstlist(Nil, Nil), if (prog_end(peek)) None else Some(prog_unit()))
      case _ =>
        if (metavarp(t) && !peek(1).is(":=") && !peek(1).is(":=c") && !peek(1).is("#")) {
          next(); PreMetaVar(SymbolAndLocation(Symbol(t.text), t.loc))
        } else if (peek(1).is(":=") || peek(1).is(":=c")) parasg()
        else call()
    }
  }

  /** Whether the token ends a program (nothing of it follows). */
  private def prog_end(t: Token): Boolean =
    t.eofp || t.is(";") || t.is("}") || t.is(")") || t.is("]") || t.is(",") || t.is("\\>") || t.is("\\|>") ||
      prog_infix(t) || t.is("else") || t.is("ifnone") || t.is("times") || t.is("::-")

  /** "case pat -> prog": the pattern binds stronger than an implication. */
  private def matchcase(): PreMatchCase = {
    val c = expect("case")
    val pat = binary(prio("->").map(_.abs * 10).getOrElse(20))
    expect("->")
    PreMatchCase(pat, prog_par(), sal(c))
  }

  private def handler(): PreExceptionHandler = {
    if (at("default")) {
      val d = next()
      expect(":")
      PreDefaultHandler(prog_par(), sal(d))
    } else {
      val c = expect("case")
      val op = mk_op(next())
      expect(":")
      PreOpHandler(op match { case o: PreOp => o; case _ => fail("Exception expected", c) }, prog_par(), sal(c))
    }
  }

  /**
   * Assignments "x := t, y := ?, z :=c t"; "x := prog" with a program that starts with a keyword,
   * a brace or a procedure call assigns the value that the program returns.
   */
  private def parasg(): PrePExpr = {
    val rhs = peek(2)
    if (peek(1).is(":=") && ((rhs.kind == Token.SYMBOL && (prog_keywords(rhs.text) || rhs.text.startsWith("forall\\||"))) ||
        rhs.is("{") || (procs(rhs.text).nonEmpty && ops(rhs.text).isEmpty))) {
      val x = primary()
      expect(":=")
      PreReturnAsg(Some(x), prog_unit())
    } else {
      val asgs = sep_by(",") {
        val x = primary()
        if (accept(":=c")) PreCasg(x, expr())
        else {
          expect(":=")
          if (accept("?")) PreRasg(x, lastloc) else PreAsg(x, expr())
        }
      }
      PreParasg1(asgs)
    }
  }

  /** A procedure call "p#(vals; vars; outs)" or "p(vals; vars; outs)". */
  private def call(): PrePExpr = {
    val t = next()
    if (t.kind != Token.SYMBOL) fail("Program expected", t)
    accept("#")
    expect("(")
    def params(): List[PreExpr] = if (at(";") || at(")")) Nil else sep_by(",")(expr())
    val vals = params()
    val vars = if (accept(";")) params() else Nil
    val outs = if (accept(";")) params() else Nil
    expect(")")
    val apl = PreApl(vals, vars, outs)
    val name = t.text.stripSuffix("#")
    (procs(name + "#") ++ procs(name)) match {
      case p :: _ if at("times") => next(); PreBcall(PreProc(p, t.loc), apl, expr())
      case p :: _ => PreCall(PreProc(p, t.loc), apl)
      case Nil => PrePrecall(SymbolAndLocation(Symbol(name), t.loc), apl)
    }
  }

  /** Variables (or a meta variable for a variable list) up to one of the stop words. */
  private def varlist(stops: String*): PreVl1 = {
    val vars = sep_by(",") {
      val t = next()
      if (t.kind != Token.SYMBOL) fail("Variable expected", t)
      if (metavarp(t)) PreMetaVar(SymbolAndLocation(Symbol(t.text), t.loc))
      else xovs(t.text) match {
        case x :: _ => PreXov(x, t.loc)
        case Nil => fail("Unknown variable", t)
      }
    }
    PreVl1(vars)
  }

  /** Variable declarations "x = t, y = t" (or a meta variable for them). */
  private def vardecls(): PreVdl1 = {
    if (metavarp(peek) && !peek(1).is("=")) PreVdl1(List(PreMetaVdecl(PreMetaVar(SymbolAndLocation(Symbol(next().text), lastloc)))))
    else PreVdl1(sep_by(",") {
      val x = primary()
      expect("=")
      if (accept("?")) PreRvardecl(x) else PreVardecl(x, expr())
    })
  }

  // ------------------------------------------------------------ specifications

  /** The words that start a part of a specification or end it. */
  private val spec_keywords = Set("sorts", "constants", "functions", "predicates", "procedures", "variables", "order",
    "size", "induction", "axioms", "theorems", "declarations", "end", "partial", "flexible", "by")

  private def at_spec_keyword: Boolean = peek.kind == Token.SYMBOL && spec_keywords(peek.text)

  private def name(): StringAndLocation = {
    val t = next()
    if (t.kind != Token.SYMBOL && t.kind != Token.NUMBER) fail("Name expected", t)
    sal(t)
  }

  private def symloc(t: Token): SymbolAndLocation = SymbolAndLocation(Symbol(t.text), t.loc)

  /** A specification: a (generic) data specification, a basic, generic or instantiated specification or an enrichment. */
  def specification(): PreSpec = {
    val start = peek
    val startindex = index
    val res: PreSpec =
      if (at("data") && peek(1).is("asm")) dataasm_specification(start)
      else if (at("asm") && peek(1).is("refinement")) dataasm_refinement(start)
      else if (at("rename") && peek(1).is("data") && peek(2).is("asm")) dataasm_renaming(start)
      else if (at("asm") && peek(1).is("reduction")) dataasm_reduction(start)
      else if (at("reduced") && peek(1).is("data") && peek(2).is("asm")) reduced_dataasm_specification(start)
      else if (at("automaton")) automaton_specification(start)
      else if (accept("instantiate")) {
        val params = if (accept("parameter")) { val l = sep_by(",")(name()); expect("<"); l } else Nil
        val gen = name()
        expect("with")
        val actuals = sep_by(",")(name())
        val List(genspec) = specs(List(gen))
        val paramspecs = specs(params)
        val (actualspecs, _) = begin_spec(actuals)
        // the symbols mapped are those of the parameter specifications (without them, of the instantiated one)
        val psig = (paramspecs.map(_.spec) match {
          case Nil => genspec.spec.specsignature
          case p :: ps => ps.foldLeft(p.specsignature)(_ rawsignature_union _.specsignature)
        })
        val mapping = inst_mapping(psig, genspec.spec.specsignature.rawsignature_difference(psig))
        expect("end"); expect("instantiate")
        PreInstantiatedSpec(StringAndLocation("", start.loc), paramspecs, genspec, actualspecs, mapping)
      } else if (accept("rename")) {
        val List(renspec) = specs(List(name()))
        expect("by"); expect("morphism")
        val morphism = morphism_of(renspec.spec.specsignature, kiv.signature.Signature.empty_signature)
        expect("end"); expect("rename")
        PreRenamedSpec(StringAndLocation("", start.loc), renspec, morphism)
      } else if (accept("actualize")) {
        val List(genspec) = specs(List(name()))
        expect("with")
        val actualspecs = specs(sep_by(",")(name()))
        expect("by"); expect("morphism")
        val asig = actualspecs.map(_.spec.specsignature).reduce(_ rawsignature_union _)
        val morphism = morphism_of(genspec.spec.specsignature, asig)
        expect("end"); expect("actualize")
        PreActualizedSpec(StringAndLocation("", start.loc), genspec, actualspecs, morphism)
      } else if (accept("data")) {
        expect("specification")
        val used = if (accept("using")) sep_by(",")(name()) else Nil
        val res = data_body("data", start, used)
        expect("end"); expect("data"); expect("specification")
        res
      } else if (accept("generic")) {
        // the parameter is the first of the specifications
        val datap = accept("data")
        expect("specification")
        expect("parameter")
        val param = name()
        val used = if (accept("using")) sep_by(",")(name()) else Nil
        val res = if (datap) data_body("gendata", start, param :: used) else {
          expect("target")
          val (usedspecs, presig) = begin_spec(param :: used)
          spec_body("generic", start, usedspecs, presig)
        }
        expect("end"); expect("generic"); if (datap) expect("data"); expect("specification")
        res
      } else if (accept("enrich")) {
        val used = sep_by(",")(name())
        expect("with")
        val (usedspecs, presig) = begin_spec(used)
        val res = spec_body("enrich", start, usedspecs, presig)
        expect("end"); expect("enrich")
        res
      } else {
        expect("specification")
        val (usedspecs, presig) = begin_spec(Nil)
        val res = spec_body("basic", start, usedspecs, presig)
        expect("end"); expect("specification")
        res
      }
    res.kivComments = parser.lexer.comments.reverse
    // the keywords read (words of the specification syntax that are no symbol of the signature)
    res.keywordTokens = tokens.slice(startindex, index).toList
      .filter(t => t.kind == Token.SYMBOL && spec_syntax_words(t.text) && entries(t.text).isEmpty).map(sal)
    res
  }

  /** The data sort definitions, variables, size functions and order predicates of a data specification. */
  private def data_body(kind: String, start: Token, used: List[StringAndLocation]): PreEnrSpec = {
    val (usedspecs, presig) = begin_spec(used)
    val dsdefs = datasortdefs()
    val sig = signature_parts(presig)
    PreEnrSpec(kind, StringAndLocation("", start.loc), usedspecs, sig, dsdefs, Nil, Nil, Nil, lessprds, sizefcts, Nil, Nil)
  }

  /** The signature, generation clauses, axioms, theorems and declarations of a specification. */
  private def spec_body(kind: String, start: Token, usedspecs: List[SpecAndLocation], presig: PreSignature): PreEnrSpec = {
    val sig = signature_parts(presig)
    val gens = inductions()
    var axioms: List[PreSeqTheorem] = Nil
    var thms: List[PreSeqTheorem] = Nil
    var decls: List[(PreDeclaration, kiv.prog.Anydeclaration)] = Nil
    var continue = true
    while (continue) {
      if (at("axioms")) axioms = axioms ++ theorems("axioms")
      else if (at("theorems")) thms = thms ++ theorems("theorems")
      else if (at("declarations")) decls = decls ++ declarations()
      else continue = false
    }
    PreEnrSpec(kind, StringAndLocation("", start.loc), usedspecs, sig, Nil, gens, axioms, thms, Nil, Nil, decls.map(_._1), decls.map(_._2))
  }

  private val spec_syntax_words = spec_keywords ++ Set("specification", "data", "enrich", "with", "using", "generated",
    "freely", "by", "prio", "left", "right", "nondeterministic", "generic", "parameter", "target",
    "instantiate", "mapping", "restricted", "identified", "rename", "morphism", "actualize",
    "asm", "automaton", "proofs", "refinement", "reduction", "reduced", "export", "import", "state", "local", "ghost",
    "thread", "id", "options", "submachines", "sequential", "concurrent", "final", "invariants", "invariant", "rely",
    "condition", "initial", "initialization", "recovery", "auxiliary", "external", "labels", "label", "special",
    "actions", "action", "abstraction", "relation", "restate", "mover", "inline", "calls", "crash", "pre", "post", "guar")

  /** The specifications of the names. */
  private def specs(names: List[StringAndLocation]): List[SpecAndLocation] = names.map { n =>
    SpecAndLocation(parser.specmap.getOrElse(n.str, throw Parsererror("Unknown specification " + n.str, n.loc)), n)
  }

  /** Makes the used specifications known and installs their signatures in the parser signature. */
  private def begin_spec(used: List[StringAndLocation]): (List[SpecAndLocation], PreSignature) = {
    val usedspecs = specs(used)
    usedspecs.foreach(sl => parser.install_usedspec(sl.spec))
    (usedspecs, PreSignature(Nil, Nil, Nil, Nil, Nil))
  }

  /** A type: argument types separated by "×" or ",", and "→" with the result type. */
  def pretype(): PreType = {
    val args = sep_by_any("×", ",")(atype())
    if (accept("→") || accept("->")) PreTyAp(PreType.PreFunTyCo, args :+ pretype())
    else if (args.length == 1) args.head
    else PreTyAp(PreTyCo(kiv.signature.GlobalSig.tuptycosym, args.length), args)
  }

  private def sep_by_any[A](seps: String*)(f: => A): List[A] = {
    var res = List(f)
    while (seps.exists(at)) { next(); res = f :: res }
    res.reverse
  }

  private def atype(): PreType = {
    if (accept("(")) { val t = pretype(); expect(")"); t }
    else {
      val t = next()
      if (t.kind != Token.SYMBOL) fail("Type expected", t)
      if (t.text.startsWith("'") && t.text.length > 1) PreTyOv(Symbol(t.text.substring(1)), t.loc)
      else if (at("(") && !peek(1).is(".")) {
        next()
        val args = sep_by(",")(pretype())
        expect(")")
        PreTyAp(PreTyCo(Symbol(t.text), args.length, t.loc), args)
      } else PreTyAp(PreTyCo(Symbol(t.text), 0, t.loc), Nil)
    }
  }

  /** A declared symbol with its places: ". + ." (infix), ". +1" (postfix), "~ ." (prefix) or "f". */
  private def mixfix(): (Token, Int) = {
    if (at(".") && !peek(1).is(":")) {
      next()
      val t = next()
      if (accept(".")) (t, 2) else (t, 1)
    } else {
      val t = next()
      if (t.kind == Token.DELIM) fail("Symbol expected", t)
      if (at(".")) { next(); (t, -1) } else (t, 0)
    }
  }

  /** "prio n [left|right]" after an infix declaration; left associative infix operations have a negative priority. */
  private def priority(kind: Int, default: Int): Int = {
    val p = if (accept("prio")) { val n = next(); if (n.kind != Token.NUMBER) fail("Priority expected", n); n.text.toInt } else default
    val left = accept("left")
    accept("right")
    kind match {
      case 2 => if (left) -p else p
      case k => k
    }
  }

  private def comment_after(): StringAndLocation = StringAndLocation("", ZeroLocation)

  private def bool_pretype: PreType = PreTyAp(PreTyCo(kiv.signature.GlobalSig.bool_sort.tycosym, 0), Nil)

  /** The declarations of the signature parts, installed in the parser signature as they are read. */
  private def signature_parts(presig0: PreSignature): PreSignature = {
    var presig = presig0
    def install(tycos: List[PreSigTyCo], ops: List[PreSigOp], vars: List[PreSigVar]): Unit = {
      val (errs, _) = parser.install_presigdefs(tycos, ops, Nil, vars)
      if (errs.nonEmpty) throw Parsererror(errs, lastloc)
    }
    var continue = true
    while (continue) {
      if (accept("sorts")) {
        val tycos = decls_until_keyword {
          sep_by(",") { val t = next(); PreSigTyCo(symloc(t), 0, comment_after()) }
        }.flatten
        install(tycos, Nil, Nil)
        presig = presig.copy(tycodeflist = presig.tycodeflist ++ tycos)
      } else if (accept("constants")) {
        val ops = decls_until_keyword {
          val syms = sep_by(",")(next())
          expect(":")
          val ty = pretype()
          syms.map(t => PreSigOp(symloc(t), parser.pretypetotype(ty), ty, 0, comment_after()))
        }.flatten
        install(Nil, ops, Nil)
        presig = presig.copy(opdeflist = presig.opdeflist ++ ops)
      } else if (at("functions") || at("predicates") || (at("order") && peek(1).is("predicates")) || (at("size") && peek(1).is("functions"))) {
        val kw = next().text
        if (kw == "order" || kw == "size") next()
        val prdp = kw == "predicates" || kw == "order"
        val ops = decls_until_keyword {
          val (t, kind) = mixfix()
          expect(":")
          val ty = pretype()
          val fullty = if (prdp) (ty match {
            case PreTyAp(tc, args) if tc.pretycosym == kiv.signature.GlobalSig.tuptycosym => PreTyAp(PreType.PreFunTyCo, args :+ bool_pretype)
            case _ => PreTyAp(PreType.PreFunTyCo, List(ty, bool_pretype))
          }) else ty
          List(PreSigOp(symloc(t), parser.pretypetotype(fullty), fullty, priority(kind, if (prdp) 5 else 9), comment_after()))
        }.flatten
        install(Nil, ops, Nil)
        if (kw == "order") lessprds = lessprds ++ ops
        else if (kw == "size") sizefcts = sizefcts ++ ops
        presig = presig.copy(opdeflist = presig.opdeflist ++ ops)
      } else if (at("variables") || (at("flexible") && peek(1).is("variables"))) {
        val flexp = next().text == "flexible"
        if (flexp) next()
        val vars = decls_until_keyword {
          val syms = sep_by(",")(next())
          expect(":")
          val ty = pretype()
          syms.map(t => PreSigVar(symloc(t), parser.pretypetotype(ty), ty, flexp, comment_after()))
        }.flatten
        install(Nil, Nil, vars)
        presig = presig.copy(vardeflist = presig.vardeflist ++ vars)
      } else if (accept("procedures")) {
        val procdefs = decls_until_keyword {
          val t = next()
          val pt = proctype()
          PreSigProc(symloc(t), pt, !accept("nondeterministic"), comment_after())
        }
        install_procs(procdefs)
        presig = presig.copy(procdeflist = presig.procdeflist ++ procdefs)
      } else if (at("partial") && (peek(1).is("functions") || peek(1).is("predicates"))) {
        next()
        val prdp = next().text == "predicates"
        val pops = decls_until_keyword {
          val (t, kind) = mixfix()
          expect(":")
          val ty = pretype()
          val fullty = if (!prdp) ty else ty match {
            case PreTyAp(tc, args) if tc.pretycosym == kiv.signature.GlobalSig.tuptycosym => PreTyAp(PreType.PreFunTyCo, args :+ bool_pretype)
            case _ => PreTyAp(PreType.PreFunTyCo, List(ty, bool_pretype))
          }
          PreSigOp(symloc(t), parser.pretypetotype(fullty), fullty, priority(kind, if (prdp) 5 else 9), comment_after())
        }
        val (errs, _) = parser.installPOpDefs(pops)
        if (errs.nonEmpty) throw Parsererror(errs, lastloc)
        presig = presig.copy(popdeflist = presig.popdeflist ++ pops)
      } else continue = false
    }
    presig
  }

  private def install_procs(procdefs: List[PreSigProc]): Unit = {
    val (errs, _) = parser.install_presigdefs(Nil, Nil, procdefs, Nil)
    if (errs.nonEmpty) throw Parsererror(errs, lastloc)
  }

  /** The operations declared as order predicates and size functions of a data specification. */
  var lessprds: List[PreSigOp] = Nil
  var sizefcts: List[PreSigOp] = Nil

  /** Declarations "decl;" up to the next part of the specification. */
  private def decls_until_keyword[A](f: => A): List[A] = {
    val res = List.newBuilder[A]
    while (!at_spec_keyword && !peek.eofp) {
      res += f
      expect(";")
    }
    res.result()
  }

  /** The data sort definitions "Sort = c1 | c2(sel : T; ...) ;" of a data specification. */
  private def datasortdefs(): List[PreDatasortdef] = {
    val res = List.newBuilder[PreDatasortdef]
    while (!at_spec_keyword && !peek.eofp) {
      val t = next()
      val tyargs = if (at("(")) { next(); val a = sep_by(",")(atype()); expect(")"); a } else Nil
      val tyco = PreTyCo(Symbol(t.text), tyargs.length, t.loc)
      expect("=")
      val dsd0 = PreDatasortdef(tyco, tyargs, Nil, StringAndLocation("", ZeroLocation), false)
      parser.install_datasortdefs(List(dsd0))
      val cdefs = sep_by("|")(constructordef())
      expect(";")
      val dsd = dsd0.copy(preconstructordeflist = cdefs)
      val (errs1, _) = parser.install_presigdefs(Nil, parser.allpredatatycodef_topdefs(dsd), Nil, Nil)
      val (pops, sels) = parser.allpredatasortdef_popdefs(dsd, Nil)
      val errs2 = parser.installPOpDefs(pops)._1 ++ parser.install_presigdefs(Nil, sels, Nil, Nil)._1
      if (errs1.nonEmpty || errs2.nonEmpty) throw Parsererror(errs1 ++ errs2, t.loc)
      res += dsd
    }
    res.result()
  }

  private def constructordef(): PreConstructorDef = {
    val (t, kind) = if (peek.kind == Token.NUMBER || peek.kind == Token.STRING) (next(), 0) else mixfix()
    val consym: AnySymAndLocation = t.kind match {
      case Token.NUMBER => IntAndLocation(t.text.toInt, t.loc)
      case Token.STRING => StringAndLocation(t.text.substring(1, t.text.length - 1), t.loc)
      case _ => symloc(t)
    }
    val sels = if (accept("(")) {
      val l = sep_by(";") {
        val (st, skind) = mixfix()
        expect(":")
        val ty = pretype()
        PreSelector(symloc(st), ty, skind, "")
      }
      expect(")")
      l
    } else Nil
    val prd = if (accept("with")) { val (pt, _) = mixfix(); Some(symloc(pt)) } else None
    PreConstructorDef(consym, sels, priority(kind, 9), StringAndLocation("", ZeroLocation), prd)
  }

  /** "induction Sort [freely] generated by c1 [: T], f : (T → T), ... ;" */
  private def inductions(): List[kiv.spec.Cgen] = {
    val res = List.newBuilder[kiv.spec.Cgen]
    while (accept("induction")) {
      while (!at_spec_keyword && !peek.eofp) {
        val sortty = parser.pretypetotype(atype())
        val freep = accept("freely")
        expect("generated"); expect("by")
        val gens: List[kiv.expr.NumOp] = sep_by(",") {
          val g = next()
          val optty = if (accept(":")) Some(parser.pretypetotype(atype())) else None
          generator(g, sortty, optty)
        }
        expect(";")
        val (fcts, consts) = gens.partition(_.typ.funtypep)
        res += kiv.spec.Cgen("", kiv.spec.Gen(List(sortty), consts, fcts.collect { case op: Op => op }, freep), "")
      }
    }
    res.result()
  }

  /** The constant or function of a generation clause: a numeral, a character or an operation of the signature. */
  private def generator(g: Token, sortty: kiv.expr.Type, optty: Option[kiv.expr.Type]): kiv.expr.NumOp = {
    def target(ty: kiv.expr.Type) = if (ty.funtypep) ty.typ else ty
    if (g.kind == Token.NUMBER) kiv.expr.ExprConstrs.mknumint(BigInt(g.text), sortty)
    else if (g.text.length >= 3 && g.text.head == '`' && g.text.last == '`')
      kiv.signature.GlobalSig.add_cached_entry(kiv.expr.Numstring(g.text.substring(1, g.text.length - 1), sortty))
    else ops(g.text).filter(op => optty.forall(_ == op.typ) && target(op.typ) == sortty) match {
      case op :: _ => op
      case Nil => fail("Unknown generator", g)
    }
  }

  /** The theorems after the keyword: "name : formula or sequent ; [used for : names ;]". */
  def theorems(keyword: String): List[PreSeqTheorem] = {
    if (!accept(keyword)) Nil
    else {
      val res = List.newBuilder[PreSeqTheorem]
      while (!at_spec_keyword && !peek.eofp) res += theorem()
      res.result()
    }
  }

  def theorem(): PreSeqTheorem = {
    val n = name()
    expect(":")
    val preseq = if (has_turnstile()) seq() else PreSeq(PreFl1(Nil), PreFl1(List(expr())))
    expect(";")
    val usedfors = if (at("used") && peek(1).is("for")) {
      next(); next(); expect(":")
      val l = sep_by(",")(name())
      expect(";")
      l
    } else Nil
    val thm = kiv.spec.Theorem(n.str, parser.infer_seq(preseq), usedfors.map(_.str), "")
    PreSeqTheorem(n, preseq, thm, usedfors, Nil)
  }

  /** Whether a "|-" comes before the next ";" at the top level. */
  private def has_turnstile(): Boolean = {
    var k = 0
    var depth = 0
    var res = false
    var done = false
    while (!done) {
      val t = peek(k)
      if (t.eofp) done = true
      else if (t.kind == Token.DELIM && (t.text == "(" || t.text == "[" || t.text == "[:" || t.text == "{") || t.is("\\<") || t.is("⟨") || t.is("\\<|") || t.is("⟨|") || t.is("\\<:")) depth += 1
      else if (t.kind == Token.DELIM && (t.text == ")" || t.text == "]" || t.text == "}") || t.is("\\>") || t.is("⟩") || t.is("\\|>") || t.is("|⟩")) depth -= 1
      else if (depth == 0 && t.is(";")) done = true
      else if (depth == 0 && (t.is("|-") || t.is("⊦"))) { res = true; done = true }
      k += 1
    }
    res
  }

  /** A sequents file: "[lemmas]" and theorems. */
  def theoremlist(): PreTheoremList = {
    val kw = if (at("lemmas")) sal(next()) else StringAndLocation("", ZeroLocation)
    val res = List.newBuilder[PreTheorem]
    while (!peek.eofp) res += theorem()
    PreTheoremList(kw, res.result())
  }

  /**
   * The parser abbreviations of an abbreviations file: "abbreviations", then entries "NAME =
   * EXPR;" (the expression typed in the signature of the parser).
   */
  def parserabbrevs(): List[(Symbol, Expr)] = {
    accept("abbreviations")
    val res = List.newBuilder[(Symbol, Expr)]
    while (!peek.eofp) {
      val name = next()
      if (name.kind != Token.SYMBOL) fail("Abbreviation name expected", name)
      expect("=")
      val e = parser.infer_expr(expr())
      expect(";")
      res += ((Symbol(name.text), e))
    }
    res.result()
  }

  /** Any of an expression, a sequent, a program or a substitution "x := t, y := u". */
  def any(): Any = {
    if (has_turnstile()) parser.infer_seq(parse_to_end(seq()))
    else if (peek(1).is(":=")) {
      val vts = parse_to_end(sep_by(",") { val x = next(); expect(":="); (xovs(x.text).headOption.getOrElse(fail("Unknown variable", x)), expr()) })
      kiv.instantiation.Substlist(vts.map(_._1), vts.map(vt => parser.infer_expr(vt._2)))
    }
    else if (prog_start(peek)) parser.infer_prog(parse_to_end(prog()))
    else parser.infer_expr(parse_to_end(expr()))
  }

  // ------------------------------------------------------------ sequents

  /** A sequent "fmas |- fmas". */
  def seq(): PreSeq = {
    def fmas(stop: String*): List[PreExpr] = if (stop.exists(at) || at(";") || peek.eofp) Nil else sep_by(",")(expr())
    val ant = fmas("|-", "⊦")
    val turnstile = if (at("⊦")) next() else expect("|-")
    val suc = fmas()
    PreSeq(PreFl1(ant), PreFl1(suc))
  }
  /** "first [second] expr [;]" if the text is at first. */
  private def part(first: String, second: String): Option[PreExpr] =
    if (!at(first)) None else { next(); accept(second); val e = expr(); accept(";"); Some(e) }

  /** "first second elem, ... ;" if the text is at the two words. */
  private def parts[A](first: String, second: String)(f: => A): List[A] =
    if (!(at(first) && peek(1).is(second))) Nil else { next(); next(); val l = if (at(";")) Nil else sep_by(",")(f); expect(";"); l }

  /**
   * The type of a data ASM: "[final] [concurrent | sequential] [invariants [name :] fma; ...]
   * [rely condition fma;]" and for a concurrent one its idle predicate, termination criterion,
   * atomic guards, ownership fields and hierarchy and invariant expressions; the invariants end
   * where stop holds.
   */
  private def dataasm_type(stop: => Boolean): PreDataASMType = {
    val isFinal = accept("final")
    val concurrentp = accept("concurrent") || { accept("sequential"); false }
    val invariants = if (!accept("invariants")) Nil else {
      val res = List.newBuilder[NamedPreExpr]
      var k = 0
      while (!stop && !peek.eofp) {
        k += 1
        val n = if (peek(1).is(":")) { val n = name(); next(); n } else StringAndLocation("inv" + k, peek.loc)
        res += NamedPreExpr(n, expr())
        expect(";")
      }
      res.result()
    }
    val rely = part("rely", "condition").getOrElse(dataasm_true)
    val datype = if (!concurrentp) PreSequentialDataASM(invariants, rely) else {
      val idle = part("idle", "predicate")
      val termination = if (at("deadlock") && peek(1).is("freedom")) PreDeadlockFreedom(part("deadlock", "freedom").get)
                        else if (at("lock") && peek(1).is("freedom")) PreLockFreedom(part("lock", "freedom").get)
                        else PreNoTerminationCriterion
      val atomicguards = parts("atomic", "guards")(expr())
      val fields = parts("ownership", "fields")(PreOwnershipField(expr(), ownership_predicate()))
      val hierarchy = parts("ownership", "hierarchy") {
        if (accept("machine")) {
          val m = symloc(next()); expect("owned"); expect("by"); val owner = expr()
          Right(PreASMOwnedBy(m, owner, ownership_predicate()))
        } else {
          val ownee = expr(); expect("owned"); expect("by"); val owner = expr()
          Left(PreOwnedBy(ownee, owner, ownership_predicate()))
        }
      }
      val invexprs = parts("invariant", "expressions")(expr())
      PreConcurrentDataASM(isFinal, invariants, rely, idle, termination, atomicguards, fields,
        hierarchy collect { case Left(o) => o }, hierarchy collect { case Right(o) => o }, invexprs)
    }
    datype
  }

  // ------------------------------------------------------------ patterns files

  /** The rules whose argument names a lemma. */
  private val lemma_rules = Set("apply lemma", "apply elim lemma", "apply rewrite lemma")

  /**
   * A patterns file: "patterns" and its entries, as written and as the heuristic uses them:
   * "pattern: sequent; [forbidden: sequent;] rule: name [argument]; [apply rule: (1 | 11 | once | unique | always);]".
   */
  def patterns(): (PrePatternList, List[Pattern]) = {
    val kw = sal(expect("patterns"))
    val entries = List.newBuilder[(PrePattern, Pattern)]
    while (!peek.eofp) entries += pattern()
    val l = entries.result()
    (PrePatternList(kw, l.map(_._1)), l.map(_._2))
  }

  /** One entry; without "apply rule" a pattern is applied once per instance (unique). */
  private def pattern(): (PrePattern, Pattern) = {
    val keywords = List.newBuilder[StringAndLocation]
    def keyword(words: String*): Unit = { words.foreach(w => keywords += sal(expect(w))); expect(":") }
    def patseq(): (List[PreExpr], List[PreExpr]) = {
      val PreSeq(ant, suc) = if (has_turnstile()) seq() else PreSeq(PreFl1(Nil), PreFl1(List(expr())))
      expect(";")
      (ant.fl, suc.fl)
    }
    def pats(l: List[PreExpr]): List[PatExpr] = l.map(parser.pre_to_pattern(_).asInstanceOf[PatExpr])
    keyword("pattern")
    val (ant, suc) = patseq()
    val (fant, fsuc) = if (at("forbidden")) { keyword("forbidden"); patseq() } else (Nil, Nil)
    keyword("rule")
    var words = List(name())
    while (!at(";") && !lemma_rules(words.map(_.str).mkString(" "))) words = words :+ name()
    val rulename = StringAndLocation(words.map(_.str).mkString(" "), span(words.head.loc, words.last.loc))
    val (arg, lemmas, specs, terms) =
      if (lemma_rules(rulename.str) && !at(";")) lemmaarg(rulename.str, keywords) else (Emptyarg, Nil, Nil, Nil)
    expect(";")
    val (unique, once) = if (!at("apply")) (true, false) else {
      keyword("apply", "rule")
      val t = next()
      expect(";")
      t.text match {
        case "1" | "once" => (false, true)
        case "11" | "unique" => (true, false)
        case "always" => (false, false)
        case _ => fail("Expected 1, 11, once, unique or always", t)
      }
    }
    (PrePattern(rulename, keywords.result(), ant ::: suc ::: fant ::: fsuc ::: terms, specs, lemmas, Nil),
     Pattern(pats(ant), pats(suc), pats(fant), pats(fsuc), rulename.str, arg, unique, once))
  }

  /**
   * The argument of a lemma rule: "lemma [from specification spec [[instance]]] [with [vars] -> [terms]]";
   * it gives the argument, the lemma and specification names and the terms as written.
   */
  private def lemmaarg(rulename: String, keywords: scala.collection.mutable.Builder[StringAndLocation, List[StringAndLocation]])
      : (Rulearg, List[StringAndLocation], List[StringAndLocation], List[PreExpr]) = {
    def list[A](f: => A): List[A] =
      if (accept("[")) { val l = if (at("]")) Nil else sep_by(",")(f); expect("]"); l } else sep_by(",")(f)
    val lemma = name()
    val spec = if (!at("from")) None else {
      keywords += sal(next())
      keywords += sal(expect("specification"))
      val s = name()
      Some((s, if (accept("[")) { val i = name(); expect("]"); i.str } else ""))
    }
    val (vars, terms) = if (!at("with")) (Nil, Nil) else {
      keywords += sal(next())
      val vs = list(name())
      if (!accept("->")) expect("→")
      (vs, list(expr()))
    }
    if (vars.length != terms.length) fail("As many terms as variables expected")
    val subst = vars.zip(terms).map { case (v, t) =>
      (xovs(v.str).headOption.getOrElse(throw Parsererror("Unknown variable " + v.str, v.loc)), parser.infer_expr(t))
    }
    val inst = kiv.instantiation.Instlist(subst.toMap, Map())
    val optspecinst = spec.map { case (s, i) => (s.str, i) }
    val arg = if (rulename == "apply rewrite lemma") Rewritearg(optspecinst, lemma.str, Seq.null_seq, inst, false, (Nil, false))
              else ApplyLemmaarg(optspecinst, lemma.str, Seq.null_seq, inst, false)
    (arg, List(lemma), spec.map(_._1).toList, terms)
  }

  // ------------------------------------------------------------ module files

  /**
   * A module file: "module export SPEC import SPEC", the signature of the implementation (sorts,
   * constants, functions, predicates, procedures "p# vals : vars : outs [→ result]
   * [nondeterministic]", variables, partial functions and predicates), its "declarations"
   * "[name :] p#(vals; vars; outs) prog ;", and "by mapping" with the maps of the export symbols
   * "sort → type1, ..., typen [restricted by fma] [identified by fma] ;", "op → exprorproc1, ... ;"
   * (an expression or a procedure), "var → var1, ..., varn ;" and "proc → proc ;"; then "end module".
   * The implementation enriches the import specification; the module is the instantiation of the
   * export specification by the implementation with the mapping.
   */
  def module(): kiv.module.Module = {
    def spec(n: StringAndLocation): kiv.spec.Spec =
      parser.specmap.getOrElse(n.str, throw Parsererror("Unknown specification " + n.str, n.loc))
    expect("module")
    expect("export")
    val exportspec = spec(name())
    expect("import")
    val importspec = spec(name())
    parser.install_usedspec(importspec)
    val presig = signature_parts(PreSignature(Nil, Nil, Nil, Nil, Nil))
    val decls = declarations().map(_._2)
    val symmaps = symmaplist(exportspec.specsignature)
    expect("end"); expect("module")
    val csig = parser.make_csignature(presig)
    val implemspec = kiv.spec.EnrGenspecConstrs.mkenrichedspec("", List(importspec), csig, Nil, Nil, Nil, decls, "", Nil, Some(presig))
    // unmapped symbols of the export specification are mapped to themselves in the implementation
    val (mapping, errs) = kiv.spec.CheckInstspec.check_mapping_and_extend_domain(kiv.spec.Mapping.mkmapping(symmaps, Nil),
      exportspec, exportspec, implemspec)
    if (errs.nonEmpty) throw kiv.util.Typeerror(errs)
    kiv.module.Module(kiv.spec.InstspecConstr.mkinstantiatedspec("", Nil, exportspec, List(implemspec), mapping, ""), Nil)
  }

  /** A procedure type "vals : vars : outs [→ result]", each group types separated by "×" or ",". */
  private def proctype(): PreProcType = {
    def group(): List[PreType] =
      if (at(":") || at(";") || at("→") || at("->") || at("nondeterministic")) Nil else sep_by_any("×", ",")(atype())
    val vals = group()
    val vars = if (accept(":")) group() else Nil
    val outs = if (accept(":")) group() else Nil
    PreProcType(vals, vars, outs, if (accept("→") || accept("->")) pretype() else null)
  }

  /**
   * The procedure declarations "[name :] p#(vals; vars; outs) prog ;" after "declarations" (of a
   * module or a specification), up to the next part: as written and as declarations.
   */
  private def declarations(): List[(PreDeclaration, kiv.prog.Anydeclaration)] = {
    val res = List.newBuilder[(PreDeclaration, kiv.prog.Anydeclaration)]
    if (accept("declarations")) {
      while (!at_spec_keyword && !peek.eofp) {
        val start = peek.loc
        val declname = if (peek(1).is(":")) { val n = name(); next(); Some(n) } else None
        val t = next()
        accept("#")
        val proc = module_proc(t).getOrElse(fail("Unknown procedure", t))
        expect("(")
        def params(): List[PreExpr] = if (at(";") || at(")")) Nil else sep_by(",")(expr())
        val vals = params()
        val vars = if (accept(";")) params() else Nil
        val outs = if (accept(";")) params() else Nil
        expect(")")
        val preprog = prog_par()
        expect(";")
        val prefpl = PreFpl(vals, vars, outs)
        val (body, fpl, _) = parser.tinfer_procdecl(Some(proc), symloc(t), preprog, prefpl, Map(), List(Map()), Map())
        val dname = declname.getOrElse(StringAndLocation(proc.procsym.name.stripSuffix("#"), ZeroLocation))
        val predecl = PreRegularDeclaration(dname, PreProcdecl(PreProc(proc, t.loc), prefpl, preprog, Nil), StringAndLocation("", ZeroLocation))
        predecl.pp_mixin = span(start, lastloc)
        res += ((predecl, kiv.prog.Declaration(dname.str, kiv.prog.Procdecl(proc, fpl, body), "")))
      }
    }
    res.result()
  }

  /** "by mapping" and the maps "symbol → ... ;" of the symbols of the signature, up to "end". */
  private def symmaplist(sig: kiv.signature.Signature): List[kiv.spec.Symmap] = {
    expect("by"); expect("mapping")
    val symmaps = List.newBuilder[kiv.spec.Symmap]
    while (!at("end") && !peek.eofp) { symmaps += symmap(sig); expect(";") }
    symmaps.result()
  }

  /**
   * "by mapping" and the maps of an instantiation up to "end": maps of the symbols of the
   * parameter signature psig (see symmap) and renamings "symbol → newsymbol [prio n [left|right]] ;"
   * of the symbols of the target signature, whose types are mapped by the sort maps and renamings.
   */
  private def inst_mapping(psig: kiv.signature.Signature, target: kiv.signature.Signature): kiv.spec.Mapping = {
    expect("by"); expect("mapping")
    val symmaps = List.newBuilder[kiv.spec.Symmap]
    val rens = List.newBuilder[(Token, Token, Option[Int])]
    def targetp(t: Token): Boolean = {
      val sym = Symbol(canonical(t.text))
      target.sortlist.exists(_.tycosym == sym) || (target.oplist ++ target.poplist).exists(_.opsym == sym) ||
        target.varlist.exists(_.xovsym == sym) || target.proclist.exists(p => p.procsym == sym || p.procsym.name == t.text + "#")
    }
    while (!at("end") && !peek.eofp) {
      if (targetp(peek)) rens += renaming_entry() else { symmaps += symmap(psig); expect(";") }
    }
    val (sortentries, others) = rens.result().partition { case (t, _, _) => target.sortlist.exists(_.tycosym == Symbol(t.text)) }
    val sortrens = sortentries.map { case (t, r, _) => sortren(target.sortlist.find(_.tycosym == Symbol(t.text)).get, r) }
    val sortmaps = symmaps.result().collect { case sm: kiv.spec.Sortmap => sm } ++ sortrens.map(_.symrentosymmap.asInstanceOf[kiv.spec.Sortmap])
    def single(tys: List[kiv.expr.Type], t: Token): kiv.expr.Type = if (tys.length == 1) tys.head else fail("Renamed symbol of a tuple of sorts", t)
    val symrens = others.map { case (t, r, prio) =>
      val sym = Symbol(canonical(t.text))
      (target.oplist ++ target.poplist).filter(_.opsym == sym) match {
        case List(op) =>
          if (op.optdomain.nonEmpty) fail("A partial operation of the target cannot be renamed", t)
          kiv.spec.MorphismConstrs.mkopren(op, kiv.expr.OpXovConstrs.mkcachedop(Symbol(r.text), single(op.typ.ap_mapping(sortmaps), t),
            prio.getOrElse(op.prioint), None), "")
        case _ :: _ => fail("Ambiguous operation", t)
        case Nil => target.proclist.find(p => p.procsym == sym || p.procsym.name == t.text + "#") match {
          case Some(p) => kiv.spec.Procren(p, Proc(Symbol(if (r.text.endsWith("#")) r.text else r.text + "#"), p.proctype.ap_mapping(sortmaps), p.determp), "")
          case None =>
            val x = target.varlist.find(_.xovsym == sym).get
            kiv.spec.Varren(x, kiv.expr.OpXovConstrs.mkcachedxov(Symbol(r.text), single(x.typ.ap_mapping(sortmaps), t), x.flexiblep), "")
        }
      }
    }
    kiv.spec.Mapping.mkmapping(symmaps.result(), sortrens ++ symrens)
  }

  /** "symbol → newsymbol [prio n [left|right]] ;" of a renaming. */
  private def renaming_entry(): (Token, Token, Option[Int]) = {
    val t = next()
    if (!accept("→")) expect("->")
    val r = next()
    val prio = if (at("prio")) Some(priority(2, 0)) else None
    expect(";")
    (t, r, prio)
  }

  /** The renaming of the sort (with its type arguments) to the sort of the token's name. */
  private def sortren(tyco: kiv.expr.TyCo, r: Token): kiv.spec.Symren = {
    val polysort = tyco.toPolysort
    kiv.spec.MorphismConstrs.mksortren(polysort, kiv.expr.Type.mktyap(kiv.expr.Type.mkrawtyco(Symbol(r.text), polysort.typeargs.length), polysort.typeargs), "")
  }

  /** One map of a mapping (of a module or an instantiation); its left side is a symbol of the signature. */
  private def symmap(expsig: kiv.signature.Signature): kiv.spec.Symmap = {
    val t = next()
    val sym = Symbol(canonical(t.text))
    def arrow(): Unit = if (!accept("→")) expect("->")
    def rest[A](f: => A): List[A] = { arrow(); sep_by(",")(f) }
    expsig.sortlist.find(_.tycosym == sym) match {
      case Some(tyco) =>
        val tys = rest(parser.pretypetotype(pretype()))
        val restr = if (at("restricted")) { next(); expect("by"); parser.infer_expr(expr()) } else kiv.signature.GlobalSig.true_op
        val eq = if (at("identified")) { next(); expect("by"); parser.infer_expr(expr()) } else kiv.signature.GlobalSig.true_op
        kiv.spec.Sortmap(tyco.toPolysort, tys, restr, eq, "")
      case None => (expsig.oplist ++ expsig.poplist).filter(_.opsym == sym) match {
        case List(op) => kiv.spec.Opmap(op, rest(exprorproc()), "")
        case _ :: _ => fail("Ambiguous operation", t)
        case Nil => expsig.varlist.find(_.xovsym == sym) match {
          case Some(x) => kiv.spec.Varmap(x, rest {
            val v = next()
            xovs(v.text).headOption.getOrElse(fail("Unknown variable", v))
          }, "")
          case None => expsig.proclist.find(p => p.procsym == sym || p.procsym.name == t.text + "#") match {
            case Some(p) =>
              arrow()
              val q = next()
              kiv.spec.Procmap(p, module_proc(q).getOrElse(fail("Unknown procedure", q)), "")
            case None => fail("No symbol of the specification to map", t)
          }
        }
      }
    }
  }

  /**
   * The renamings "symbol → newsymbol [prio n [left|right]] ;" of symbols of the signature up to
   * "end", completed with the renamings of the operations, procedures and variables whose types
   * the sort renamings change (to the same name with the renamed type). A renamed operation or
   * procedure is the entry of the target signature of its name and type where there is one.
   */
  private def morphism_of(sig: kiv.signature.Signature, target: kiv.signature.Signature): kiv.spec.Morphism = {
    def target_op(op: Op): Op = (target.oplist ++ target.poplist).find(o => o.opsym == op.opsym && o.typ == op.typ).getOrElse(op)
    def target_proc(p: Proc): Proc = target.proclist.find(q => q.procsym == p.procsym && q.proctype == p.proctype).getOrElse(p)
    val rens = List.newBuilder[(Token, Token, Option[Int])]
    while (!at("end") && !peek.eofp) rens += renaming_entry()
    val (sortrens, others) = rens.result().partition { case (t, _, _) => sig.sortlist.exists(_.tycosym == Symbol(t.text)) }
    val sortmorph = kiv.spec.Morphism(sortrens.map { case (t, r, _) => sortren(sig.sortlist.find(_.tycosym == Symbol(t.text)).get, r) })
    val symrens = others.map { case (t, r, prio) =>
      val sym = Symbol(canonical(t.text))
      (sig.oplist ++ sig.poplist).filter(_.opsym == sym) match {
        case List(op) =>
          val renop = target_op(kiv.expr.OpXovConstrs.mkcachedop(Symbol(r.text), op.typ.ap_morphism(sortmorph), prio.getOrElse(op.prioint),
            op.optdomain.map(_.ap_morphism(sortmorph))))
          kiv.spec.MorphismConstrs.mkopren(op, renop, "")
        case _ :: _ => fail("Ambiguous operation", t)
        case Nil => sig.proclist.find(p => p.procsym == sym || p.procsym.name == t.text + "#") match {
          case Some(p) =>
            kiv.spec.Procren(p, target_proc(Proc(Symbol(if (r.text.endsWith("#")) r.text else r.text + "#"), p.proctype.ap_morphism(sortmorph), p.determp)), "")
          case None => sig.varlist.find(_.xovsym == sym) match {
            case Some(x) => kiv.spec.Varren(x, kiv.expr.OpXovConstrs.mkcachedxov(Symbol(r.text), x.typ.ap_morphism(sortmorph), x.flexiblep), "")
            case None => fail("No symbol of the specification", t)
          }
        }
      }
    }
    val renamed = symrens.map(r => if (r.oprenp) r.op else if (r.procrenp) r.proc else r.vari)
    val implicitrens = (sig.oplist ++ sig.poplist).filterNot(renamed.contains).flatMap { op =>
      val ren = target_op(op.ap_morphism_op(sortmorph))
      if (ren eq op) Nil else List(kiv.spec.Opren(op, ren, ""))
    } ++ sig.proclist.filterNot(renamed.contains).flatMap { p =>
      val ren = target_proc(p.ap_morphism(sortmorph))
      if (ren eq p) Nil else List(kiv.spec.Procren(p, ren, ""))
    } ++ sig.varlist.filterNot(renamed.contains).flatMap { x =>
      val ren = x.ap_morphism_xov(sortmorph)
      if (ren eq x) Nil else List(kiv.spec.Varren(x, ren, ""))
    }
    kiv.spec.Morphism(sortmorph.symrenlist ++ symrens ++ implicitrens)
  }

  /** The procedure of the name, written with or without its final "#". */
  private def module_proc(t: Token): Option[Proc] = (procs(t.text) ++ procs(t.text + "#")).headOption

  /** The target of an operation: a procedure (a name followed by "," or ";") or an expression. */
  private def exprorproc(): kiv.module.Exprorproc = {
    val optproc = if (peek(1).is(",") || peek(1).is(";")) module_proc(peek) else None
    optproc match {
      case Some(p) => next(); kiv.module.Isproc(p)
      case None => kiv.module.Isexpr(parser.infer_expr(expr()))
    }
  }

  // ------------------------------------------------------------ automaton specifications

  /**
   * An automaton specification: "automaton specification [NAME] [using SPECS]", its signature,
   * induction, axioms and theorems as in an enrichment, then the automaton part "state variables
   * x, ... ;", "[local state variables l, ... ;]", "[ghost variables g, ... ;]", "thread id t ;",
   * "[options expandstate, nodefinedness, simplifieditl ;]", "[external labels N, ... ;]" (the
   * labels between operations), "[special actions c1 | c2(.sel : T) ;]" (constructors of the action
   * sort), "initial state fma ;", "[rely fma ;]" and "declarations" of the labelled operations
   * "[auxiliary|atomic|global] [name [label N] :] p(vals; vars; outs) [action expr] [pre fma]
   * [guar fma] [post fma] prog ;" and invariants "invariant [at L1, L2 to L3 :] fma ;" (global
   * without labels); then "end automaton specification". NAME (by default the specification's name)
   * prefixes the generated sorts and operations. The specification is made here and kept in the
   * returned parse tree (kind "automaton"). Automaton proofs and refinements start with
   * "automaton" too.
   */
  private def automaton_specification(start: Token): PreEnrSpec =
    if (peek(1).is("refinement")) automaton_refinement(start)
    else if (peek(1).is("proofs")) automaton_proofs(start)
    else {
      expect("automaton"); expect("specification")
      val optname = if (peek.kind == Token.SYMBOL && !at("using") && !at_spec_keyword && !(at("state") && peek(1).is("variables"))) Some(next()) else None
      val used = if (accept("using")) sep_by(",")(name()) else Nil
      val (usedspecs, presig0) = begin_spec(used)
      // the signature, induction, axioms and theorems end where the automaton part begins: a final
      // "end" stands there while they are read
      val partstart = (index until tokens.length - 1).find(k => tokens(k).is("state") && tokens(k + 1).is("variables"))
        .getOrElse(fail("Expected \"state variables\""))
      val parttoken = tokens(partstart)
      tokens(partstart) = Token(Token.SYMBOL, "end", parttoken.loc)
      val body = try spec_body("automaton", start, usedspecs, presig0) finally tokens(partstart) = parttoken
      if (index != partstart) fail("Expected \"state variables\"")
      val presig = body.presignature
      def thms(l: List[PreTheorem]): List[kiv.spec.Theorem] = l collect { case t: PreSeqTheorem => t.theorem }
      val csig = parser.make_csignature(presig)
      val speclist = usedspecs.map(_.spec)
      val basespec = kiv.automaton.AutomatonConstrs.mkautomatonbasespec(speclist, csig, body.cgens, thms(body.axioms), thms(body.theorems), Some(presig))
      def xovlist(): List[PreAnyXov] = {
        val res = if (at(";")) Nil else varlist(";").vl collect { case x: PreAnyXov => x }
        expect(";")
        res
      }
      expect("state"); expect("variables")
      val statevars = xovlist()
      val localvars = if (at("local")) { next(); expect("state"); expect("variables"); xovlist() } else Nil
      val ghostvars = if (at("ghost")) { next(); expect("variables"); xovlist() } else Nil
      expect("thread"); expect("id")
      val threadid = xovlist() match {
        case List(t) => t
        case _ => fail("One thread id expected", tokens(index - 1))
      }
      val options = if (accept("options")) {
        val res = sep_by(",") {
          val t = next()
          t.text match {
            case "expandstate" => kiv.automaton.ExpandStateAutomatonOption
            case "nodefinedness" => kiv.automaton.NoDefinednessAutomatonOption
            case "simplifieditl" => kiv.automaton.SimplifiedItlAutomatonOption
            case _ => fail("Unknown automaton option", t)
          }
        }
        expect(";")
        res
      } else Nil
      val asmname = Symbol(optname.map(_.text).getOrElse(parser.current_specname.filter(_.isLetterOrDigit)) match { case "" => "Automaton"; case n => n })
      val labelsloc = peek.loc
      val externallabels = if (at("external") && peek(1).is("labels")) {
        next(); next()
        val res = if (at(";")) Nil else sep_by(",")(name())
        expect(";")
        res
      } else Nil
      val actionsloc = peek.loc
      val specialactions = if (at("special") && peek(1).is("actions")) {
        next(); next()
        val res = if (at(";")) Nil else sep_by("|")(constructordef())
        expect(";")
        res
      } else Nil
      val pcspecvars = (externallabels.map(_.str), parser.install_externallabels(asmname, basespec, threadid, externallabels, labelsloc))
      val actionspecvars = parser.install_specialactions(asmname, basespec, specialactions, actionsloc)
      expect("initial"); expect("state")
      val initpred = parser.infer_formula(expr())
      expect(";")
      val optrely = if (accept("rely")) { val r = expr(); expect(";"); Some(r) } else None
      val declsWA = automaton_declarations()
      expect("end"); expect("automaton"); expect("specification")
      val spec = parser.make_automatonspec(parser.current_specname, asmname, speclist, "", csig, body.cgens, thms(body.axioms),
        thms(body.theorems), options, statevars, localvars, ghostvars, threadid, pcspecvars, actionspecvars, initpred, declsWA,
        optrely, Some(presig))
      val res = body.copy(kind = "automaton", declarations = declsWA.flatMap(_.preAutomatonDecls))
      res.spec = spec
      res
    }

  /**
   * The theorems proved about an automaton: "automaton proofs NAME [theorems ...] end automaton
   * proofs" (its proof obligations are proved with them).
   */
  private def automaton_proofs(start: Token): PreEnrSpec = {
    expect("automaton"); expect("proofs")
    val (usedspecs, presig) = begin_spec(List(name()))
    val body = spec_body("automaton", start, usedspecs, presig)
    expect("end"); expect("automaton"); expect("proofs")
    body.spec = parser.make_automatonproofs(parser.current_specname, usedspecs.head.spec, body.theorems collect { case t: PreSeqTheorem => t.theorem })
    body
  }

  /** "export A import B [using SPECS]" of a refinement: A, B, and the specifications installed. */
  private def refinement_header(): (StringAndLocation, StringAndLocation, List[SpecAndLocation], PreSignature) = {
    expect("export")
    val exp = name()
    expect("import")
    val imp = name()
    val used = if (accept("using")) sep_by(",")(name()) else Nil
    val (specs, presig0) = begin_spec(exp :: imp :: used)
    (exp, imp, specs, presig0)
  }

  /**
   * An automaton refinement: "automaton refinement export A import B [using SPECS]" (A and B
   * automaton proofs specifications), its signature, axioms and theorems as in an enrichment, then
   * "[abstraction relation fma ;]" (in gs, lsf, pcf of the implementing automaton B and ags, alsf,
   * apcf of A), "[local abstraction relation]" with "[at L1, L2 to L3 :] fma ;" (in the state
   * variables of both automata and their program counters pc, apc), "[action mapping]" with
   * "action -> action1, ..., actionn ;" (an action of B to actions of A), "end automaton refinement".
   * The specification is made here and kept in the returned parse tree.
   */
  private def automaton_refinement(start: Token): PreEnrSpec = {
    expect("automaton"); expect("refinement")
    val (exp, imp, specs, presig0) = refinement_header()
    // the variables of the refinement and the state variables of both automata
    (specs.head.spec, specs(1).spec) match {
      case (kiv.spec.AutomatonProofs(_, e: kiv.spec.AutomatonSpec9, _), kiv.spec.AutomatonProofs(_, i: kiv.spec.AutomatonSpec9, _)) =>
        val vars = (kiv.automaton.AutomatonConstrs.refinementvars(e, i) ::: e.completeState ::: i.completeState).distinct
        val (errs, _) = parser.install_presigdefs(Nil, Nil, Nil, vars.map(x =>
          PreSigVar(SymbolAndLocation(x.xovsym, ZeroLocation), x.typ, x.typ.typetopretype, x.flexiblep, StringAndLocation("", ZeroLocation))))
        if (errs.nonEmpty) throw Parsererror(errs, exp.loc)
      case _ => // the specifications are checked when the refinement is made
    }
    // the signature, axioms and theorems end where the parts of the refinement begin
    val partstart = (index until tokens.length - 1).find(k => (tokens(k).is("abstraction") && tokens(k + 1).is("relation")) ||
      (tokens(k).is("local") && tokens(k + 1).is("abstraction")) || (tokens(k).is("action") && tokens(k + 1).is("mapping")))
    val parttoken = partstart.map(tokens(_))
    partstart.foreach(k => tokens(k) = Token(Token.SYMBOL, "end", tokens(k).loc))
    val body = try spec_body("automaton", start, specs, presig0) finally partstart.foreach(k => tokens(k) = parttoken.get)
    if (partstart.exists(_ != index)) fail("Expected the abstraction relation")
    val preabstraction = if (at("abstraction")) { next(); next(); val e = expr(); expect(";"); Some(e) } else None
    val prelocal = List.newBuilder[PreLabExpr]
    if (at("local")) {
      next(); expect("abstraction"); expect("relation")
      while (!at("end") && !at("action") && !peek.eofp) {
        prelocal += PreLabExpr(labelranges(), expr())
        expect(";")
      }
    }
    val premapping = List.newBuilder[(PreExpr, List[PreExpr])]
    if (at("action")) {
      next(); expect("mapping")
      while (!at("end") && !peek.eofp) {
        // the action of the implementation binds stronger than an implication
        val cact = binary(prio("->").map(_.abs * 10).getOrElse(20))
        accept(";")
        if (!accept("→")) expect("->")
        premapping += ((cact, sep_by(",")(expr())))
        expect(";")
      }
    }
    expect("end"); expect("automaton"); expect("refinement")
    val presig = body.presignature
    parser.make_csignature(presig)
    def thms(l: List[PreTheorem]): List[kiv.spec.Theorem] = l collect { case t: PreSeqTheorem => t.theorem }
    body.spec = parser.make_automatonrefinement(parser.current_specname, specs.head, specs(1), specs.drop(2).map(_.spec), "", presig,
      body.cgens, thms(body.axioms), thms(body.theorems), preabstraction, prelocal.result(), premapping.result())
    body
  }

  /** "at L1, L2 to L3 :" before a labelled formula, or no labels. */
  private def labelranges(): List[kiv.spec.LabelRange] =
    if (!accept("at")) Nil
    else {
      val l = sep_by(",") {
        val from = name().str
        if (accept("to")) kiv.spec.LabelRange(from, name().str) else kiv.spec.LabelRange(from, from)
      }
      expect(":")
      l
    }

  /** The labelled operations and invariants after "declarations", in groups of operations with the invariants after them. */
  private def automaton_declarations(): List[PreAutomatonDeclsWithAssertions] = {
    val res = List.newBuilder[PreAutomatonDeclsWithAssertions]
    if (accept("declarations")) {
      while (!at("end") && !peek.eofp) {
        val decls = List.newBuilder[PreAutomatonDeclaration]
        while (!at("end") && !at("invariant") && !peek.eofp) decls += automaton_declaration()
        val invs = List.newBuilder[PreLabExpr]
        val tokens = List.newBuilder[StringAndLocation]
        while (at("invariant")) {
          tokens += sal(next())
          invs += PreLabExpr(labelranges(), expr())
          expect(";")
        }
        res += PreAutomatonDeclsWithAssertions(tokens.result(), decls.result(), invs.result())
      }
    }
    res.result()
  }

  /** "[auxiliary|atomic|global] [name [label N] :] p(vals; vars; outs) [action expr] [pre fma] [guar fma] [post fma] prog ;" */
  private def automaton_declaration(): PreAutomatonDeclaration = {
    val start = peek.loc
    val typ: PreLabOperationType =
      if (accept("auxiliary")) AuxiliaryLabOperation
      else if (accept("atomic")) AtomicLabOperation
      else if (accept("global")) GlobalLabOperation
      else NormalLabOperation
    val (optname, optlabel) =
      if (peek(1).is(":") || peek(1).is("label")) {
        val n = name()
        val l = if (accept("label")) Some(name()) else None
        expect(":")
        (Some(n), l)
      } else (None, None)
    val t = next()
    if (t.kind != Token.SYMBOL) fail("Procedure name expected", t)
    expect("(")
    def params(): List[PreExpr] = if (at(";") || at(")")) Nil else sep_by(",")(expr())
    val vals = params()
    val vars = if (accept(";")) params() else Nil
    val outs = if (accept(";")) params() else Nil
    expect(")")
    val optaction = if (accept("action")) Some(expr()) else None
    def truefma: PreExpr = PreOp(Symbol("true"), Nil, Nil, ops("true").map(op => kiv.expr.InstOp(op, op.typ)), Nil)
    val keywords = List.newBuilder[StringAndLocation]
    def part(kw: String): Option[PreExpr] = if (at(kw)) { keywords += sal(next()); Some(expr()) } else None
    val (pre, guar, post) = (part("pre"), part("guar"), part("post"))
    val contract = if (pre.isEmpty && guar.isEmpty && post.isEmpty) None
      else Some(PreContract(pre.getOrElse(truefma), guar.getOrElse(truefma), Nil, None, post.getOrElse(truefma), Nil, keywords.result()))
    val preprog = annotated(prog_par())
    expect(";")
    val procname = t.text.stripSuffix("#")
    val decl = PreAutomatonDeclaration(optname.getOrElse(StringAndLocation(procname, t.loc)), optlabel,
      SymbolAndLocation(Symbol(procname), t.loc), PreFpl(vals, vars, outs), typ, optaction, contract, preprog)
    decl.pp_mixin = span(start, lastloc)
    decl
  }

  /** The program with its labels as annotations (the labels of the steps of an automaton). */
  private def annotated(p: PrePExpr): PrePExpr = p match {
    case PreLabeled(label, optaction, _, optprog) => PreAnnotated(Some(label), optaction, PreAssertions(Nil, Nil), optprog.map(annotated), Nil)
    case q: PreComp => q.copy(prog1 = annotated(q.prog1), prog2 = annotated(q.prog2))
    case q: PreIf => q.copy(prog1 = annotated(q.prog1), prog2 = q.prog2.map(annotated))
    case q: PreItlIf => q.copy(prog1 = annotated(q.prog1), prog2 = q.prog2.map(annotated))
    case q: PreChoose => q.copy(prog1 = annotated(q.prog1), prog2 = q.prog2.map(annotated))
    case q: PreItlchoose => q.copy(prog1 = annotated(q.prog1), prog2 = q.prog2.map(annotated))
    case q: PrePor => q.copy(prog1 = annotated(q.prog1), prog2 = annotated(q.prog2))
    case q: PreItlpor => q.copy(prog1 = annotated(q.prog1), prog2 = annotated(q.prog2))
    case q: PreWhile => q.copy(prog = annotated(q.prog))
    case q: PreItlWhile => q.copy(prog = annotated(q.prog))
    case q: PreLet => q.copy(prog = annotated(q.prog))
    case q: PreItllet => q.copy(prog = annotated(q.prog))
    case q: PreLoop => q.copy(prog = annotated(q.prog))
    case q: PreAtomic => q.copy(prog = annotated(q.prog))
    case q => q
  }

  // ------------------------------------------------------------ data ASM specifications

  /** The words that begin a part of the data ASM part of a data ASM specification (or end it). */
  private val dataasm_words = Set("options", "submachines", "state", "local", "ghost", "thread", "final", "sequential",
    "concurrent", "invariants", "rely", "idle", "deadlock", "lock", "atomic", "ownership", "invariant", "crash",
    "introducing", "synchronized", "reexecution", "axioms", "theorems", "declarations", "end")

  private def at_dataasm_word: Boolean = peek.kind == Token.SYMBOL && dataasm_words(peek.text)

  private def dataasm_true: PreExpr = PreOp(Symbol("true"), Nil, Nil, ops("true").map(op => kiv.expr.InstOp(op, op.typ)), Nil)

  /**
   * A data ASM specification: "data asm specification [NAME] [using SPECS]", its signature, then
   * "[options OPT, ... ;]" (atomic declarations, simple guarantee, complete state, ghost movers(x,
   * ...)), "[submachines M, ... ;]", "state variables x, ... ;", "[local state variables ... ;]",
   * "[ghost state variables ... ;]", "[thread id t ;]", "[final] sequential|concurrent" with
   * "[invariants [name :] fma ; ...]", "[rely [condition] fma [;]]", and for concurrent ASMs
   * "[idle [predicate] fma [;]]", "[deadlock freedom fma [;] | lock freedom fma [;]]", "[atomic
   * guards fma, ... ;]", "[ownership fields f [with predicate p | generated predicate p], ... ;]",
   * "[ownership hierarchy e owned by o [...] | machine M owned by o [...], ... ;]", "[invariant
   * expressions e, ... ;]"; "[crash predicate fma [with crash neutrality] ;]", "[crash domain fma
   * ;]", "[[introducing] synchronized predicate fma ;]", "[reexecution restriction fma ;]",
   * axioms, theorems and the "declarations" of the operations "[name :] p#(vals; vars; outs)
   * [initialization|recovery [restricted by fma] | auxiliary [with invariants [[N, ...]]]] [pre
   * fma [;]] [guar fma [;]] [post fma [;]] prog ;" (p# is the procedure NAME_p#); then "end data
   * asm specification". NAME is the name of the ASM (by default the specification's name). The
   * specification is made here and kept in the returned parse tree.
   */
  private def dataasm_specification(start: Token): PreDataASMSpec = {
    expect("data"); expect("asm"); expect("specification")
    val optname = if (peek.kind == Token.SYMBOL && !at("using") && !at_spec_keyword && !at_dataasm_word) Some(next()) else None
    val used = if (accept("using")) sep_by(",")(name()) else Nil
    val (usedspecs, presig0) = begin_spec(used)
    // the signature ends where the data ASM part begins: a final "end" stands there while it is read
    val partstart = (index until tokens.length - 1).find(k => tokens(k).is("options") || tokens(k).is("submachines") ||
      (tokens(k).is("state") && tokens(k + 1).is("variables"))).getOrElse(fail("Expected \"state variables\""))
    val parttoken = tokens(partstart)
    tokens(partstart) = Token(Token.SYMBOL, "end", parttoken.loc)
    val presig = try signature_parts(presig0) finally tokens(partstart) = parttoken
    if (index != partstart) fail("Expected \"state variables\"")
    val asmname = SymbolAndLocation(Symbol(optname.map(_.text).getOrElse(parser.current_specname) match { case "" => "ASM"; case n => n }),
      optname.map(_.loc).getOrElse(start.loc))
    def xovlist(): List[PreAnyXov] = {
      val res = if (at(";")) Nil else varlist(";").vl collect { case x: PreAnyXov => x }
      expect(";")
      res
    }
    val options = if (accept("options")) { val l = if (at(";")) Nil else sep_by(",")(dataasm_option()); expect(";"); l } else Nil
    val submachines = if (accept("submachines")) { val l = sep_by(",")(symloc(next())); expect(";"); l } else Nil
    expect("state"); expect("variables")
    val statevars = xovlist()
    val localvars = if (at("local")) { next(); expect("state"); expect("variables"); xovlist() } else Nil
    val ghostvars = if (at("ghost")) { next(); expect("state"); expect("variables"); xovlist() } else Nil
    val threadid = if (at("thread")) {
      next(); expect("id")
      xovlist() match { case List(t) => Some(t); case _ => fail("One thread id expected", lastloc_token) }
    } else None
    val datype = dataasm_type(at_dataasm_word)
    val (crashpred, neutral) = if (at("crash") && peek(1).is("predicate")) {
      next(); next()
      val e = expr()
      val n = at("with") && { next(); expect("crash"); expect("neutrality"); true }
      accept(";")
      (Some(e), n)
    } else (None, false)
    val crashdomain = if (at("crash") && peek(1).is("domain")) part("crash", "domain") else None
    val introducing = accept("introducing")
    val synced = part("synchronized", "predicate")
    val reexec = part("reexecution", "restriction")
    val axioms = theorems("axioms")
    val thms = theorems("theorems")
    // the operations are read twice: the first time makes their procedures known, so that the
    // second may resolve calls of operations declared further down
    val declstart = index
    dataasm_declarations(asmname.sym)
    index = declstart
    val decls = dataasm_declarations(asmname.sym)
    expect("end"); expect("data"); expect("asm"); expect("specification")
    val declsWA = List(PreASMDeclsWithAssertions(decls, Nil))
    val crash = PreCrashSpecification(crashpred, crashdomain, neutral, synced, reexec, introducing)
    val spec = parser.make_dataasmspec(parser.current_specname, asmname.sym, usedspecs, "", parser.make_csignature(presig), axioms,
      submachines, thms, options, statevars, localvars, ghostvars, threadid, datype, crash, declsWA,
      kiv.lemmabase.FindBaseContracts(Nil), Some(presig))
    val res = PreDataASMSpec(StringAndLocation("", start.loc), datype, usedspecs, declsWA, Some(presig), asmname, submachines)
    res.axioms = axioms
    res.theorems = thms
    res.spec = spec
    res
  }

  private def lastloc_token: Token = tokens((index - 1) max 0)

  private def dataasm_option(): PreDataASMOption = {
    val t1 = next()
    val t2 = next()
    val words = List(sal(t1), sal(t2))
    (t1.text, t2.text) match {
      case ("atomic", "declarations") => PreGivenDataASMOption(kiv.spec.DataASMOptions.AtomicDeclarations, words)
      case ("simple", "guarantee") => PreGivenDataASMOption(kiv.spec.DataASMOptions.SimpleGuarantee, words)
      case ("complete", "state") => PreGivenDataASMOption(kiv.spec.DataASMOptions.CompleteState, words)
      case ("ghost", "movers") =>
        expect("(")
        val vars = varlist(")").vl collect { case x: PreAnyXov => x }
        expect(")")
        PreGhoststateMovers(vars)
      case _ => fail("Unknown data ASM option", t1)
    }
  }

  /**
   * A data ASM refinement: "asm refinement export A import C [using SPECS]", its signature, "[by
   * mapping a# → c# ; ...]" (the operation a# of the abstract ASM is implemented by the operation
   * c# of the concrete one; operations not mapped are implemented by those of the same name after
   * the ASM's name), "abstraction relation fma [;]", "[internal equivalence fma ;]", "[crash
   * restriction fma ;]", theorems (see refinement_theorems) and "end asm refinement". The specification is made here and
   * kept in the returned parse tree.
   */
  private def dataasm_refinement(start: Token): PreDataASMRefinementSpec = {
    expect("asm"); expect("refinement")
    val (exp, imp, specs, presig0) = refinement_header()
    // the signature ends where the mapping or the abstraction relation begins
    val partstart = (index until tokens.length - 1).find(k => (tokens(k).is("by") && tokens(k + 1).is("mapping")) ||
      (tokens(k).is("abstraction") && tokens(k + 1).is("relation"))).getOrElse(fail("Expected \"abstraction relation\""))
    val parttoken = tokens(partstart)
    tokens(partstart) = Token(Token.SYMBOL, "end", parttoken.loc)
    val presig = try signature_parts(presig0) finally tokens(partstart) = parttoken
    if (index != partstart) fail("Expected \"abstraction relation\"")
    def proc(): kiv.prog.Proc = { val t = next(); module_proc(t).getOrElse(fail("Unknown procedure", t)) }
    val mappings = List.newBuilder[kiv.spec.ProcOrProgMapping]
    if (at("by") && peek(1).is("mapping")) {
      next(); next()
      while (!(at("abstraction") && peek(1).is("relation")) && !peek.eofp) {
        val aproc = proc()
        if (!accept("→")) expect("->")
        mappings += kiv.spec.ProcMapping(proc(), aproc)
        expect(";")
      }
    }
    def relation(first: String, second: String): Option[(kiv.expr.Expr, PreExpr)] =
      if (!(at(first) && peek(1).is(second))) None
      else { next(); next(); val e = expr(); accept(";"); Some((parser.infer_expr(e), e)) }
    val abstraction = relation("abstraction", "relation").getOrElse(fail("Expected \"abstraction relation\""))
    val internalequivalence = relation("internal", "equivalence")
    val crashrestriction = relation("crash", "restriction")
    val thms = refinement_theorems()
    expect("end"); expect("asm"); expect("refinement")
    parser.make_csignature(presig)
    // the base contracts are those of the operations of the import ASM, then of the export ASM
    val finding = kiv.lemmabase.FindBaseContracts(List(specs(1), specs(0)).map(s =>
      (s.strloc.str, kiv.dataasm.reductions.Reductions.reducible_dataasm(s.spec).map(_.opdecls).getOrElse(Nil))))
    val spec = parser.make_dataasmrefinementspec(parser.current_specname, specs(0), specs(1), specs, "", presig, mappings.result(),
      abstraction, internalequivalence, crashrestriction, thms, Some(finding), Nil)
    val res = PreDataASMRefinementSpec(StringAndLocation("", start.loc), specs, presig, thms, abstraction._2)
    res.spec = spec
    res
  }

  /**
   * The theorems of a data ASM refinement: those of theorems() and contract theorems "name :
   * contract OP [from specification SPEC] [pre fma [;]] [guar fma [;]] [post fma [;]] [;]": the
   * operation OP (its declaration name) of the import or the export ASM (of SPEC if given)
   * satisfies its contract strengthened by the given parts (see GenerateContractTheorems).
   */
  private def refinement_theorems(): List[PreTheorem] =
    if (!accept("theorems")) Nil
    else {
      val res = List.newBuilder[PreTheorem]
      while (!at_spec_keyword && !peek.eofp)
        res += (if (peek(1).is(":") && peek(2).is("contract") && !peek(3).is("(")) contract_theorem() else theorem())
      res.result()
    }

  private def contract_theorem(): PreContractTheorem = {
    val n = name()
    expect(":"); expect("contract")
    val base = name()
    val specname = if (at("from") && peek(1).is("specification")) { next(); next(); Some(name()) } else None
    def cpart(w: String): kiv.expr.Expr =
      if (!at(w)) kiv.signature.GlobalSig.true_op else { next(); val e = parser.infer_formula(expr()); accept(";"); e }
    val pre = cpart("pre")
    val guar = cpart("guar")
    val post = cpart("post")
    accept(";")
    PreContractTheorem(n, specname, None, base, kiv.spec.ContractTheorem(n.str, specname.map(_.str), None, base.str,
      kiv.prog.Contract0(pre, guar, Nil, post, Nil)))
  }

  /**
   * A renaming of a data ASM: "rename data asm specification SPEC by morphism", the renamings
   * "M [x, ...] → N [y, ...] ;" of the ASM M (the ASM of SPEC or one of its submachines) to N
   * with its state variables x, ... renamed to the new variables y, ...; then "end rename data asm
   * specification". The specification is made here and kept in the returned parse tree.
   */
  private def dataasm_renaming(start: Token): PreDataASMRenamingSpec = {
    expect("rename"); expect("data"); expect("asm"); expect("specification")
    val List(renspec) = begin_spec(List(name()))._1
    expect("by"); expect("morphism")
    def statelist[A](f: Token => A): List[A] =
      if (!accept("[")) Nil else { val l = if (at("]")) Nil else sep_by(",")(f(next())); expect("]"); l }
    val renamings = List.newBuilder[PreDataASMRenaming]
    while (!at("end") && !peek.eofp) {
      val oldname = symloc(next())
      val oldstate = statelist(t => xovs(t.text) match {
        case x :: _ => PreXov(x, t.loc)
        case Nil => fail("Unknown variable", t)
      })
      if (!accept("→")) expect("->")
      val newname = symloc(next())
      // a new variable has the type of the one it renames
      val newstate = statelist(t => (Symbol(t.text), t.loc)).zipWithIndex.map { case ((sym, loc), i) =>
        PrePolyXov(sym, oldstate.lift(i).map(_.xov.typ.typetopretype).orNull, loc)
      }
      expect(";")
      renamings += PreDataASMRenaming(oldname, oldstate, newname, newstate)
    }
    expect("end"); expect("rename"); expect("data"); expect("asm"); expect("specification")
    val res = PreDataASMRenamingSpec(StringAndLocation("", start.loc), renspec, renamings.result())
    res.spec = parser.make_dataasmrenamingspec(parser.current_specname, renspec, res.renaming)
    res
  }

  /** "with predicate p" (an operation of the signature), "generated predicate p" or nothing. */
  private def ownership_predicate(): OwnershipPredicate =
    if (at("with") && peek(1).is("predicate")) {
      next(); next()
      val t = next()
      mk_op(t) match {
        case op: PreOp => GivenOwnershipPredicate(op)
        case _ => fail("Ownership predicate expected", t)
      }
    } else if (at("generated") && peek(1).is("predicate")) { next(); next(); GeneratedOwnershipPredicate(Symbol(next().text)) }
    else NoOwnershipPredicate

  /** The operations after "declarations", up to "end". */
  private def dataasm_declarations(asmname: Symbol): List[PreASMDeclaration] = {
    val res = List.newBuilder[PreASMDeclaration]
    if (accept("declarations")) while (!at("end") && !peek.eofp) res += dataasm_declaration(asmname)
    res.result()
  }

  /**
   * An operation "p#" of the ASM Q is the procedure "Q_p#" (see asmProcedureName); in the
   * specification it may be called as "p#" too.
   */
  private def dataasm_declaration(asmname: Symbol): PreASMDeclaration = {
    val declname = if (peek(1).is(":")) { val n = name(); next(); Some(n) } else None
    val t = next()
    if (t.kind != Token.SYMBOL) fail("Operation expected", t)
    val shortsym = Symbol(if (accept("#")) t.text + "#" else t.text)
    val procsym = parser.asmProcedureName(asmname, SymbolAndLocation(shortsym, t.loc))
    expect("(")
    def params(): List[PreExpr] = if (at(";") || at(")")) Nil else sep_by(",")(expr())
    val vals = params()
    val vars = if (accept(";")) params() else Nil
    val outs = if (accept(";")) params() else Nil
    expect(")")
    val fpl = PreFpl(vals, vars, outs)
    val proc = kiv.dataasm.Declarations.operation_proc(parser, procsym, fpl)
    val old = Option(parser.parser_sig.get(shortsym)).getOrElse(Nil)
    if (!old.exists(_._1 == proc)) parser.parser_sig.put(shortsym, (proc, true) :: old)
    val typ: PreASMOperationType =
      if (at("initialization") || at("recovery")) {
        val kw = next()
        val cond = if (at("restricted") && peek(1).is("by")) { next(); next(); Some(expr()) } else None
        if (kw.text == "initialization") PreInitializationOperation(List(sal(kw)), cond) else PreRecoveryOperation(List(sal(kw)), cond)
      } else if (at("auxiliary")) {
        val toks = List.newBuilder[StringAndLocation]
        toks += sal(next())
        val invnames = if (at("with") && peek(1).is("invariants")) {
          toks += sal(next()); toks += sal(next())
          if (accept("[")) { val l = if (at("]")) Nil else sep_by(",")(name()); expect("]"); l } else Nil
        } else Nil
        PreAuxiliaryOperation(toks.result(), invnames)
      } else PreInterfaceOperation(Nil)
    val ctoks = List.newBuilder[StringAndLocation]
    def cpart(w: String): Option[PreExpr] = if (!at(w)) None else { ctoks += sal(next()); val e = expr(); accept(";"); Some(e) }
    val pre = cpart("pre")
    val guar = cpart("guar")
    val post = cpart("post")
    val contract = if (pre.isEmpty && guar.isEmpty && post.isEmpty) None
      else Some(PreContract(pre.getOrElse(dataasm_true), guar.getOrElse(dataasm_true), Nil, None, post.getOrElse(dataasm_true), Nil, ctoks.result()))
    val preprog = prog_par()
    expect(";")
    PreASMDeclaration(declname.getOrElse(StringAndLocation(shortsym.name.stripSuffix("#"), ZeroLocation)), procsym, fpl, typ,
      contract, preprog, None, StringAndLocation("", ZeroLocation))
  }

  // ------------------------------------------------------------ data ASM reductions

  /** The operation "p#" (or "p #") of the data ASM dataasm: its procedure Q_p# (or the procedure p#). */
  private def reduction_proc(dataasm: kiv.spec.DataASMSpec7): Proc = {
    val t = next()
    val short = if (t.text.endsWith("#")) t.text else { accept("#"); t.text + "#" }
    val full = parser.asmProcedureName(dataasm.name, Symbol(short)).name
    dataasm.opdecls.map(_.declprocdecl.proc).find(p => p.procsym.name == full || p.procsym.name == short)
      .orElse(procs(short).headOption).getOrElse(fail("Unknown operation", t))
  }

  private def at_reduction_part(k: Int): Boolean = k + 1 < tokens.length && tokens(k).kind == Token.SYMBOL &&
    ((tokens(k).is("inline") && tokens(k + 1).is("calls")) || (Set("right", "left", "both")(tokens(k).text) && tokens(k + 1).is("mover")))

  /**
   * A reduction of a data ASM: "asm reduction SPEC [, SPECS]" (the data ASM specification, then
   * the used ones), its signature (variables), "[inline calls p#, ... [;]]", then the movers "right
   * mover p# ;", "left mover ..." or "both mover ...": calls of the operation p#, "atomic [fma] {
   * prog }" (atomic blocks equal to this one) or "read expr" (reads of expr); then "end asm
   * reduction". The specification is made here and kept in the returned parse tree.
   */
  private def dataasm_reduction(start: Token): PreDataASMReductionSpec = {
    expect("asm"); expect("reduction")
    val names = sep_by(",")(name())
    val (specs, presig0) = begin_spec(names)
    val dataasm = kiv.dataasm.reductions.Reductions.reducible_dataasm(specs.head.spec).getOrElse(throw kiv.util.Typeerror(
      kiv.printer.Prettyprint.xformat("Base specification of a Data ASM reduction must be a Data ASM specification, but ~A is not.",
        names.head.str), names.head.loc))
    // the signature ends where the inline calls or the movers begin, or at the end
    val partstart = (index until tokens.length - 1).find(k => at_reduction_part(k) || (tokens(k).is("end") && tokens(k + 1).is("asm")))
      .getOrElse(fail("Expected \"end asm reduction\""))
    val parttoken = tokens(partstart)
    tokens(partstart) = Token(Token.SYMBOL, "end", parttoken.loc)
    val presig = try signature_parts(presig0) finally tokens(partstart) = parttoken
    if (index != partstart) fail("Expected \"end asm reduction\"")
    val inlinecalls = if (!(at("inline") && peek(1).is("calls"))) Nil
      else { next(); next(); val l = sep_by(",")(reduction_proc(dataasm)); accept(";"); l }
    val reductions = List.newBuilder[kiv.dataasm.Reduction]
    val reads = List.newBuilder[PreExpr]
    while (at_reduction_part(index)) {
      val movertype = next().text match {
        case "right" => kiv.prog.RightMover
        case "left" => kiv.prog.LeftMover
        case _ => kiv.prog.BothMover
      }
      next()
      if (at("atomic")) reductions += kiv.dataasm.AtomicReduction(parser.infer_prog(prog_unit()), movertype)
      else if (accept("read")) {
        val e = expr()
        reads += e
        reductions += kiv.dataasm.ReadReduction(parser.infer_expr(e), movertype)
      } else reductions += kiv.dataasm.ProcedureReduction(reduction_proc(dataasm), movertype)
      expect(";")
    }
    expect("end"); expect("asm"); expect("reduction")
    val spec = kiv.dataasm.reductions.Reductions.mkdataasmreductionspec(parser.current_specname, specs.head.spec,
      parser.make_csignature(presig), inlinecalls, reductions.result(), Nil)
    val res = PreDataASMReductionSpec(StringAndLocation("", start.loc), specs, presig, reads.result())
    res.spec = spec
    res
  }

  /** The words that begin a part of a reduced data ASM (or end it), besides those of a data ASM. */
  private def at_reduced_word: Boolean = at_dataasm_word || at("restate")

  /**
   * A reduced data ASM: "reduced data asm specification [NAME] SPEC [, SPECS]" (NAME is the name
   * of the ASM, by default the specification's name; SPEC the asm reduction), "[options keep labels
   * [(invariants, cuts)] | relabel [(statements | atomic)], ... ;]", the type as in a data ASM specification ("[final]
   * sequential|concurrent", "[invariants [name :] fma ; ...]", "[rely [condition] fma [;]]" (the
   * guarantee is that of the base ASM), and for concurrent ASMs idle predicate, deadlock or lock
   * freedom, atomic guards, ownership fields, ownership hierarchy and invariant expressions), the restated
   * contracts "restate NAME [auxiliary [with invariants [[N, ...]]]] [pre fma [;]] [guar fma [;]]
   * [post fma [;]] [atomic guards fma, ... ;]" of the declarations NAME of the base ASM; then "end
   * reduced data asm specification". The specification is made here and kept in the parse tree.
   */
  private def reduced_dataasm_specification(start: Token): PreReducedDataASMSpec = {
    expect("reduced"); expect("data"); expect("asm"); expect("specification")
    val optname = if (peek.kind == Token.SYMBOL && peek(1).kind == Token.SYMBOL && !peek(1).is(",") &&
      !at_dataasm_word && !peek(1).is("options") && !peek(1).is("final") && !peek(1).is("sequential") &&
      !peek(1).is("concurrent") && !peek(1).is("end")) Some(next()) else None
    val names = sep_by(",")(name())
    val (specs, presig0) = begin_spec(names)
    if (!specs.head.spec.isInstanceOf[kiv.spec.DataASMReductionSpec6])
      throw kiv.util.Typeerror(kiv.printer.Prettyprint.xformat("A reduced Data ASM specification may only depend on a Data ASM " +
        "reduction specification, but ~A is none.", names.head.str), names.head.loc)
    val asmname = SymbolAndLocation(Symbol(optname.map(_.text).getOrElse(parser.current_specname) match { case "" => "ASM"; case n => n }),
      optname.map(_.loc).getOrElse(start.loc))
    val options = if (!accept("options")) Nil else {
      val l = if (at(";")) Nil else sep_by(",") {
        val t = next()
        if (t.text == "relabel") {
          val lbloptions = if (!accept("(")) kiv.prog.LabelOptions.Statements else {
            val k = next()
            val o = k.text match {
              case "statements" => kiv.prog.LabelOptions.Statements
              case "atomic" => kiv.prog.LabelOptions.Atomics
              case _ => fail("Expected \"statements\" or \"atomic\"", k)
            }
            expect(")")
            o
          }
          kiv.dataasm.reductions.LabelReducedDeclarations0(lbloptions): kiv.spec.DataASMReductionOption
        } else {
          if (t.text != "keep") fail("Unknown reduction option", t)
          expect("labels")
          val kinds = if (!accept("(")) Nil else {
            val l = sep_by(",") {
              val k = next()
              k.text match {
                case "invariants" => kiv.dataasm.reductions.Invariants
                case "cuts" => kiv.dataasm.reductions.Cuts
                case _ => fail("Expected \"invariants\" or \"cuts\"", k)
              }
            }
            expect(")")
            l
          }
          kiv.dataasm.reductions.KeepLabels(kinds): kiv.spec.DataASMReductionOption
        }
      }
      expect(";")
      l
    }
    val datype = dataasm_type(at_reduced_word)
    val contracts = List.newBuilder[PreContractRestatement]
    while (at("restate")) {
      val toks = List.newBuilder[StringAndLocation]
      toks += sal(next())
      val declname = name()
      val auxiliary = at("auxiliary") && { toks += sal(next()); true }
      val withinvs = auxiliary && at("with") && peek(1).is("invariants") && { toks += sal(next()); toks += sal(next()); true }
      val invnames = if (withinvs && accept("[")) { val l = if (at("]")) Nil else sep_by(",")(name()); expect("]"); l } else Nil
      val ctoks = List.newBuilder[StringAndLocation]
      def cpart(w: String): Option[PreExpr] = if (!at(w)) None else { ctoks += sal(next()); val e = expr(); accept(";"); Some(e) }
      val pre = cpart("pre")
      val guar = cpart("guar")
      val post = cpart("post")
      val guards = if (!(at("atomic") && peek(1).is("guards"))) Nil
        else { ctoks += sal(next()); ctoks += sal(next()); val l = sep_by(",")(expr()); expect(";"); l }
      val contract = PreContract(pre.getOrElse(dataasm_true), guar.getOrElse(dataasm_true), guards, None, post.getOrElse(dataasm_true),
        Nil, ctoks.result())
      contracts += (if (auxiliary) PreAuxiliaryContractRestatement(declname, withinvs, invnames, contract, toks.result())
                    else PreInterfaceContractRestatement(declname, contract, toks.result()))
    }
    expect("end"); expect("reduced"); expect("data"); expect("asm"); expect("specification")
    val res = PreReducedDataASMSpec(asmname, datype, StringAndLocation("", start.loc), specs, contracts.result(), Nil)
    res.spec = parser.make_reduceddataasmspec(parser.current_specname, asmname, specs.map(_.spec), parser.make_csignature(presig0),
      datype, options, res.contracts, Nil)
    res
  }
}

object Grammar {
  /** Parses the text of the parser's lexer for the goal. */
  def parse_goal(parser: Parse, goal: Int): Any = {
    import GeneratedParser.AltGoals._
    val g = new Grammar(parser)
    goal match {
      case `goal_expr` => parser.infer_expr(g.parse_to_end(g.expr()))
      case `goal_patexpr` => parser.pre_to_pattern(g.parse_to_end(g.expr()))
      case `goal_patprog` => parser.pre_to_patprog(g.parse_to_end(g.prog()))
      case `goal_patseq` => parser.pre_to_pattern(g.parse_to_end(g.seq()))
      case `goal_seq` => parser.infer_seq(g.parse_to_end(g.seq()))
      case _ => parser.parse_file(goal, g)
    }
  }
}
