package kiv.parser

import kiv.expr.{Op, Xov}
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
    while ((postfixp(peek) && infix_strength(peek) == 0) || at("star")) {
      val t = next()
      e = if (t.text == "star") PreStar(e) else mk_ap(t, List(e))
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
        case "(" => parenthesized()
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
   * A parenthesized expression. Inside parentheses "a :: b; c" and "a \: b; c" are the
   * three-part temporal forms, written as applications of "::" or "\:".
   */
  private def parenthesized(): PreExpr = {
    expect("(")
    val res = expr_or_ternary()
    expect(")")
    res
  }

  private def expr_or_ternary(): PreExpr = {
    val e = expr()
    if (at("::") || at("\\:")) {
      val t = next()
      val e2 = expr()
      expect(";")
      val e3 = expr()
      PreAp(PreOp(Symbol(t.text), Nil, Nil, ops(t.text).map(op => kiv.expr.InstOp(op, op.typ)), List(t.loc)), List(e, e2, e3))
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
      else if (depth == 1 && (t.is("::") || t.is("\\:"))) done = true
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
    "choose*", "forall\\||", "await", "try", "throw", "atomic", "loop", "return", "when")

  private def prog_start(t: Token): Boolean =
    (t.kind == Token.SYMBOL && (prog_keywords(t.text) || t.text.startsWith("forall\\||"))) || t.is("{") || (t.is("[") && peek(1).is("PL"))

  /** The interleaving operators of programs ("\||nf", "\<||nfb", ...). */
  private def interleave_op(t: Token): Boolean = t.kind == Token.SYMBOL &&
    (t.text.startsWith("\\||") || t.text.startsWith("\\<||") || t.text == "||")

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
      case _ =>
        if (metavarp(t) && !peek(1).is(":=") && !peek(1).is("#")) {
          next(); PreMetaVar(SymbolAndLocation(Symbol(t.text), t.loc))
        } else if (peek(1).is(":=")) parasg()
        else call()
    }
  }

  private def handler(): PreExceptionHandler = {
    if (at("default")) {
      val d = next()
      expect(":")
      PreDefaultHandler(prog(), sal(d))
    } else {
      val c = expect("case")
      val op = mk_op(next())
      expect(":")
      PreOpHandler(op match { case o: PreOp => o; case _ => fail("Exception expected", c) }, prog(), sal(c))
    }
  }

  private def parasg(): PrePExpr = {
    val asgs = sep_by(",") {
      val x = primary()
      expect(":=")
      if (accept("?")) PreRasg(x, lastloc) else PreAsg(x, expr())
    }
    PreParasg1(asgs)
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
    procs(name) match {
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

  // ------------------------------------------------------------ sequents

  /** A sequent "fmas |- fmas". */
  def seq(): PreSeq = {
    def fmas(stop: String): List[PreExpr] = if (at(stop) || peek.eofp) Nil else sep_by(",")(expr())
    val ant = fmas("|-")
    val turnstile = if (at("⊦")) next() else expect("|-")
    val suc = fmas("")
    PreSeq(PreFl1(ant), PreFl1(suc))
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
      case `goal_patprog` => parser.pre_to_pattern(g.parse_to_end(g.prog()))
      case `goal_patseq` => parser.pre_to_pattern(g.parse_to_end(g.seq()))
      case `goal_seq` => parser.infer_seq(g.parse_to_end(g.seq()))
      case _ => parser.parse_file(goal, g)
    }
  }
}
