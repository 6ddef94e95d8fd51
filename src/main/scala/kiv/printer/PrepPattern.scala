/*
 * Lays out meta-variable patterns as text in the syntax of the expressions and programs they
 * match. pat dispatches on the Pat case classes and builds each layout from the Prepobj helpers.
 * It chooses brackets without comparing binding strengths: compound and part wrap every compound
 * operand in parentheses, and ppart wraps compound programs in braces. unwrap flattens the list
 * wrappers for quantifier, let, exception and handler lists. Values that are not patterns go back
 * to the owning Prepenv through prep_obj, and pat records no context links of its own.
 */
package kiv.printer

import kiv.expr.{Expr, InstOp, NumOp, Op, Outfixsym}
import kiv.mvmatch._
import kiv.prog.{PrecLeft, PrecLeftBlocked, PrecRight, PrecRightBlocked}
import kiv.signature.{GlobalSig, MVentry}
import kiv.printer.Prepobj.{brk, group, grouplist, sepby}

/**
 * The layout of patterns (the Pat classes of kiv.mvmatch, with meta variables such as $phi). They
 * are printed in the syntax of the expressions and programs they match, with every compound part
 * in parentheses or braces, so that the parser reads them back.
 */
class PrepPattern(pe: Prepenv) {

  /** Whether obj is a pattern that this printer handles (and not an expression or program). */
  def patternp(obj: Any): Boolean = obj match {
    // Expressions and programs are ruled out first, so that they go to Prepenv's own printers even
    // when they appear inside a pattern.
    case _: Expr | _: kiv.prog.Prog => false
    case _: MVentry => true
    // A case class counts as a pattern if its class name begins with kiv.mvmatch.Pat, so
    // recognition rests on the package and the name prefix alone.
    case p: Product => p.getClass.getName.startsWith("kiv.mvmatch.Pat")
    case _ => false
  }

  /**
   * Runs each element through pat and joins the results with sep, which is a comma by default;
   * handler lists pass a semicolon.
   */
  private def list(l: List[Any], sep: String = ","): Prepobj = grouplist(sepby(l.map(pat), sep))
  /**
   * Turns the wrappers for variable, declaration, exception-specification and handler lists into a
   * plain list, so that quantifiers and lets can print them with list. A bare list passes through
   * unchanged, and any other value becomes a one-element list.
   */
  private def unwrap(x: Any): List[Any] = x match {
    case PatVl1(l) => l
    case PatVdl1(l) => l
    case PatEsl1(l) => l
    case PatEhl1(l) => l
    case l: List[_] => l
    case other => List(other)
  }
  /**
   * Decides whether part must parenthesize x. The cases are tried in order, so the specific PatAp
   * case must stay ahead of the general one.
   */
  private def compound(x: Any): Boolean = x match {
    case _: MVentry => false
    // An application is compound unless its operation is printed as name(args): opp set, priority
    // 0, not outfix, and at least one argument. For example, an infix application with priority 9
    // gives true, and f(x) gives false.
    case PatAp(f: InstOp, args) => !(f.rawop.opp && f.rawop.prioint == 0 && !Outfixsym.outfixsymp(f.rawop.opsym)) || args.isEmpty
    // These print closed, as f(args), [PL ...], lastexc(...) or tlprefix(...), so they never need
    // extra parentheses.
    case _: PatAp | _: PatExprprog | _: PatLastExc | _: PatTlprefix => false
    case _: PatComp | _: PatPor | _: PatItlpor | _: PatIntPar => true
    // Any other pattern counts as compound. A quantifier or until pattern used as an operand is
    // therefore always parenthesized, because patterns are never weighed by binding strength.
    case p if patternp(p) => true
    // A real expression inside a pattern uses Prepenv's strength. Anything below the atom strength
    // 1000, such as an infix application or a quantifier, gets parentheses.
    case e: Expr => pe.strength(e) < 1000
    case _ => false
  }
  /** A part: in parentheses if it is compound. */
  private def part(x: Any): Prepobj = if (compound(x)) group("(", pat(x), ")") else pat(x)
  /** A program part: in braces if it is compound. */
  private def ppart(x: Any): Prepobj = x match {
    // Only compositions, choices and interleavings get braces. Other programs, such as while or
    // if, start with their own keyword.
    case _: PatComp | _: PatPor | _: PatItlpor | _: PatIntPar => group("{ ", pat(x), " }")
    case _ => pat(x)
  }
  /**
   * With no exception specifications the formula is printed like an operand. Otherwise it is
   * printed as (fma; spec, ...), and the parentheses already close it off.
   */
  private def postfma(fma: Any, esl: Any): Prepobj = unwrap(esl) match {
    case Nil => part(fma)
    case excs => group("(", pat(fma), ";", brk(1), list(excs), ")")
  }
  /**
   * Operations print by their written name, with the connectives in words. Anything else, such as
   * a meta variable for the operation, goes through pat.
   */
  private def opname(op: Any): Prepobj = op match {
    case o: NumOp => Pptext(pe.opname(o))
    case other => pat(other)
  }

  /** The layout of a pattern (or of an expression or program in a pattern). */
  def pat(x: Any): Prepobj = x match {
    // A meta variable is printed by its symbol name alone, such as $phi, so that the parser reads
    // it back as the same meta variable.
    case mv: MVentry => Pptext(mv.entrysym.name)
    // Operation applications come first, so that if-then-else, tuples, prefix, postfix and infix
    // notation are tried before the generic name(args) form.
    case PatAp(f: InstOp, args) if f.rawop.opp =>
      val op = f.rawop
      val name = pe.opname(op)
      // If-then-else with exactly three arguments prints as (c :: a; b).
      if ((op eq GlobalSig.ite_rop) && args.length == 3)
        group("(", pat(args(0)), " ::", brk(1), pat(args(1)), ";", brk(1), pat(args(2)), ")")
      else if (op.opsym == GlobalSig.tupconstrsym) group("(", list(args), ")")
      else if (args.length == 1 && op.prioint == -1) group(Pptext(name), " ", part(args.head))
      else if (args.length == 1 && op.prioint == 1) group(part(args.head), " ", Pptext(name))
      else if (args.length == 2 && op.prioint != 0 && op.prioint.abs < 16 && !Outfixsym.outfixsymp(op.opsym))
        // This is the same infix test as Prepenv.infixstrength. Both operands go through part, so
        // a compound operand is parenthesized whatever its priority: a + b * c prints as a + (b *
        // c).
        group(part(args(0)), " ", Pptext(name), brk(2), part(args(1)))
      else if (args.isEmpty) Pptext(name)
      else group(Pptext(name), "(", list(args), ")")
    // The function is any other pattern, such as a meta variable or a lambda. It is parenthesized
    // when compound, then followed by the argument list.
    case PatAp(f, args) => group(part(f), "(", list(args), ")")
    case PatAll(vl, fma) => group("all ", list(unwrap(vl)), ".", brk(2), pat(fma))
    case PatEx(vl, fma) => group("ex ", list(unwrap(vl)), ".", brk(2), pat(fma))
    case PatLambda(vl, e) => group("lambda ", list(unwrap(vl)), ".", brk(2), pat(e))
    case PatBoxe(p, fma, esl) => group("[", pat(p), "]", brk(2), postfma(fma, esl))
    case PatDiae(p, fma, esl) => group("\\< ", pat(p), " \\>", brk(2), postfma(fma, esl))
    case PatSdiae(p, fma, esl) => group("\\<| ", pat(p), " \\|>", brk(2), postfma(fma, esl))
    // The rely, guarantee and invariant are separated by commas, so the program goes through
    // boxprog, which adds braces when its own commas would split these parts.
    case PatRgbox0(vl, rely, guar, inv, p, fma, esl) =>
      group("[: ", list(unwrap(vl)), " |", brk(3), pat(rely), ",", brk(3), pat(guar), ",", brk(3), pat(inv), ",",
        brk(3), boxprog(p), "]", brk(2), postfma(fma, esl))
    case PatRgdia0(vl, rely, guar, inv, run, p, fma, esl) =>
      group("\\<: ", list(unwrap(vl)), " |", brk(3), pat(rely), ",", brk(3), pat(guar), ",", brk(3), pat(inv), ",",
        brk(3), pat(run), ",", brk(3), boxprog(p), " \\>", brk(2), postfma(fma, esl))
    case PatVarprogexpr(vl, p) => group("[: ", list(unwrap(vl)), " |", brk(3), boxprog(p), "]")
    // With no operation this prints lastexc().
    case PatLastExc(optop) => group("lastexc(", optop.map(opname).getOrElse(Pptext("")), ")")
    case PatPrime(v) => group(part(v), "'")
    case PatDprime(v) => group(part(v), "''")
    case PatStar(f) => group(part(f), " star")
    case PatAlw(f) => group("\\G ", part(f))
    case PatEv(f) => group("\\F ", part(f))
    case PatSnx(f) => group("\\X ", part(f))
    case PatWnx(f) => group("\\W ", part(f))
    case PatPall(f) => group("\\A ", part(f))
    case PatPex(f) => group("\\E ", part(f))
    case PatUntil(a, b) => group(part(a), brk(2), "until ", part(b))
    case PatUnless(a, b) => group(part(a), brk(2), "unless ", part(b))
    case PatSustains(a, b) => group(part(a), brk(2), "-+-> ", part(b))
    case PatTlprefix(a, b) => group("tlprefix(", pat(a), ",", brk(2), pat(b), ")")
    case PatOpExceptionSpecification(op, fma) => group(opname(op), " :", brk(2), pat(fma))
    case PatDefaultExceptionSpecification(fma) => pat(fma)
    // programs
    case PatParasg1(asgs) => list(asgs)
    case PatAsg(v, t) => group(pat(v), " :=", brk(2), pat(t))
    case PatRasg(v) => group(pat(v), " := ?")
    case PatCasg(v, t) => group(pat(v), " :=c", brk(2), pat(t))
    case PatVardecl(v, t) => group(pat(v), " =", brk(2), pat(t))
    case PatRvardecl(v) => group(pat(v), " = ?")
    // Compositions group to the right when parsed. A composition on the left of another therefore
    // gets braces, and one on the right does not.
    case PatComp(p1, p2) => group(p1 match { case _: PatComp => group("{ ", pat(p1), " }") case _ => pat(p1) }, ";", brk(0), pat(p2))
    case PatIf0(b, p1, p2) => ifprog("if", b, p1, p2)
    case PatItlif0(b, p1, p2) => ifprog("if*", b, p1, p2)
    case PatWhile(b, p) => group("while ", pat(b), " do", brk(2), ppart(p))
    case PatItlwhile(b, p) => group("while* ", pat(b), " do", brk(2), ppart(p))
    case PatLet(vdl, p) => group("let ", list(unwrap(vdl)), " in", brk(2), ppart(p))
    case PatItllet(vdl, p) => group("let* ", list(unwrap(vdl)), " in", brk(2), ppart(p))
    case PatChoose(vl, b, p1, p2) => chooseprog("choose", vl, b, p1, p2)
    case PatItlchoose(vl, b, p1, p2) => chooseprog("choose*", vl, b, p1, p2)
    case PatForall(vl, b, p, fair) =>
      // fair is an option. Only Some(false) prints the nf variant; None and Some(true) both print
      // the plain forall.
      group(if (fair.contains(false)) "forall\\||nf " else "forall\\|| ", list(unwrap(vl)), " with", brk(2), pat(b), " do", brk(2), ppart(p))
    case PatAwait(b) => group("await ", pat(b))
    // The second field of the throw pattern is not printed.
    case PatThrow0(op, _) => group("throw ", opname(op))
    case PatTryCatch(p, ehl) => group("try { ", pat(p), " }", brk(0), "catch { ", list(unwrap(ehl), ";"), " }")
    case PatOpHandler(op, p) => group("case ", opname(op), " :", brk(2), ppart(p))
    case PatDefaultHandler(p) => group("default :", brk(2), ppart(p))
    case PatExprprog(fma) => group("[PL ", pat(fma), "]")
    case PatPstar(p) => group("{ ", pat(p), " } star")
    case PatAtomic(_, b, p) => group("atomic (", pat(b), ") {", brk(2), pat(p), brk(1), "}")
    case PatPor(p1, p2) => group(ppart(p1), brk(0), "or ", ppart(p2))
    case PatItlpor(p1, p2) => group(ppart(p1), brk(0), "or* ", ppart(p2))
    case PatCall(proc, apl) => group(Pptext(proc.procsym.name), pat(apl))
    case PatApl(vals, vars, outs) =>
      // Trailing empty parameter groups are left out: n is 3 when there are out parameters, 2 when
      // there are only var parameters, and otherwise 1. Example: vals [x], vars [], outs [y] keeps
      // all three groups, so the empty vars group still appears between the semicolons.
      val n = if (outs.nonEmpty) 3 else if (vars.nonEmpty) 2 else 1
      group("(", grouplist(sepby(List(list(vals), list(vars), list(outs)).take(n), ";")), ")")
    case PatIntPar(l1, p1, l2, p2, fair, prec) =>
      // The precedence picks a left marker, a blocked flag and a right marker. Example:
      // PrecLeftBlocked with fair false gives the operator text \<||nfb.
      val (l, b, r) = prec match {
        case PrecLeft => ("<", "", "") case PrecRight => ("", "", ">")
        case PrecLeftBlocked => ("<", "b", "") case PrecRightBlocked => ("", "b", ">")
        case _ => ("", "", "")
      }
      group(part(l1), " ::- ", ppart(p1), brk(0), "\\" + l + "||" + (if (fair) "" else "nf") + b + r + " ", part(l2), " ::- ", ppart(p2))
    case PatSeq(ant, suc) => group(list(ant), brk(0), "|- ", list(suc))
    case PatVl1(l) => list(l)
    case PatVdl1(l) => list(l)
    case PatEsl1(l) => list(l)
    case PatEhl1(l) => list(l, ";")
    case PatList(l) => list(l)
    case PatPair(a, b) => group("(", pat(a), ",", brk(1), pat(b), ")")
    case l: List[_] => list(l)
    // Anything that is not a pattern, such as a plain expression, symbol or list element, is laid
    // out by the owning Prepenv with no container.
    case other => pe.prep_obj(null, 0, other)
  }

  /**
   * Checks the flat text of the program for a comma outside brackets. For example, x := 1, y := 2
   * gets braces, and x := f(a, b) does not.
   */
  private def boxprog(p: Any): Prepobj = {
    val l = pat(p)
    if (pe.toplevelcommap(l.flatstring)) group("{ ", l, " }") else l
  }
  private def ifprog(kw: String, b: Any, p1: Any, p2: Option[Any]): Prepobj =
    // The else branch is optional; without it an empty text takes its place.
    group(kw + " ", pat(b), " then", brk(2), ppart(p1), p2.map(q => group(brk(0), "else", brk(2), ppart(q))).getOrElse(Pptext("")))
  private def chooseprog(kw: String, vl: Any, b: Any, p1: Any, p2: Any): Prepobj =
    // A choose whose condition is an expression that is true omits the with clause, and one whose
    // alternative is Abort omits the ifnone clause. This way the shortest form that reads back the
    // same is printed.
    group(kw + " ", list(unwrap(vl)), b match {
      case e: Expr if e.truep => Pptext("")
      case _ => group(" with", brk(2), pat(b))
    }, " in", brk(2), ppart(p1), p2 match {
      case kiv.prog.Abort => Pptext("")
      case _ => group(brk(0), "ifnone", brk(2), ppart(p2))
    })
}
