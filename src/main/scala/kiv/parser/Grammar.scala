package kiv.parser

import kiv.expr.{Op, Xov}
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
      else if (t.kind == Token.DELIM && (t.text == "(" || t.text == "[" || t.text == "[:" || t.text == "{")) depth += 1
      else if (t.kind == Token.DELIM && (t.text == ")" || t.text == "]" || t.text == "}")) { depth -= 1; if (depth == 0) done = true }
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
      else if (t.is("\\<:") || t.is("\\<|")) depth += 1
      else if (t.kind == Token.DELIM && (t.text == ")" || t.text == "]" || t.text == "}")) { if (depth == 0) done = true else depth -= 1 }
      else if (t.is("\\>") || t.is("\\|>")) { if (depth == 0) done = true else depth -= 1 }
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
        case _ => PreIntPar(lbl1.getOrElse(PreOp(Symbol("true"), Nil, Nil, Nil, Nil)), p1,
          lbl2.getOrElse(PreOp(Symbol("true"), Nil, Nil, Nil, Nil)), p2, !t.text.contains("nf"), t.text)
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
      if (at("automaton") && peek(1).is("specification")) automaton_specification(start)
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
        val symmaps = symmaplist(psig)
        expect("end"); expect("instantiate")
        PreInstantiatedSpec(StringAndLocation("", start.loc), paramspecs, genspec, actualspecs, kiv.spec.Mapping.mkmapping(symmaps, Nil))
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
    "instantiate", "mapping", "restricted", "identified")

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
      else if (t.kind == Token.DELIM && (t.text == "(" || t.text == "[" || t.text == "[:" || t.text == "{")) depth += 1
      else if (t.kind == Token.DELIM && (t.text == ")" || t.text == "]" || t.text == "}")) depth -= 1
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

  /** Any of an expression, a sequent or a program. */
  def any(): Any = {
    if (has_turnstile()) parser.infer_seq(parse_to_end(seq()))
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
            case None => fail("No symbol of the export specification", t)
          }
        }
      }
    }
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
   * returned parse tree (kind "automaton").
   */
  private def automaton_specification(start: Token): PreEnrSpec = {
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
          val labels = if (accept("at")) {
            val l = sep_by(",") {
              val from = name().str
              if (accept("to")) kiv.spec.LabelRange(from, name().str) else kiv.spec.LabelRange(from, from)
            }
            expect(":")
            l
          } else Nil
          invs += PreLabExpr(labels, expr())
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
    val preprog = prog_par()
    expect(";")
    val procname = t.text.stripSuffix("#")
    val decl = PreAutomatonDeclaration(optname.getOrElse(StringAndLocation(procname, t.loc)), optlabel,
      SymbolAndLocation(Symbol(procname), t.loc), PreFpl(vals, vars, outs), typ, optaction, contract, preprog)
    decl.pp_mixin = span(start, lastloc)
    decl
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
