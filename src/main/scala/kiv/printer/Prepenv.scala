/*
 * Turns KIV objects into layout trees (Prepobj) and renders them. print hands the object to
 * prep_obj, which checks for an alias and then dispatches by type to the prep_ methods for
 * expressions, programs, sequents, procedures, declarations and specifications. Each method builds
 * its text with group, brk and sepby. It passes its parts through sub or psub, which wrap them
 * with linked and a path of field positions inside the container, adding parentheses or braces
 * where needed. The rendered nodes and the text in out feed PPContext. Patterns go to the lazily
 * built PrepPattern, whose fallback calls prep_obj again.
 */
package kiv.printer

import kiv.expr._
import kiv.prog._
import kiv.proof.Seq
import kiv.util.KivType
import kiv.printer.Prepobj.{brk, group, grouplist, linked, sepby}

/**
 * The printing environment: it makes the layouts (Prepobj) of objects in the concrete syntax the
 * parser reads, and prints them into out, recording in ctxt the context tree that tells where
 * each part of the printed object stands in the text (see ParseContextEnv for the positions of
 * the parts).
 *
 * Expressions are printed with as few parentheses as the binding strengths of their operators
 * allow, as the parser reads them: an infix operation with priority p binds with strength |p|
 * and is left associative, except implication, which is right associative; the logical
 * connectives bind weakest (<-> 1, -> 2, or 3, and 4), "not" and the temporal and program
 * modalities bind like a prefix with strength 4.5, applications and atoms bind strongest;
 * quantifiers extend as far to the right as possible. Programs are printed with braces around
 * compound parts where the parser would otherwise group them differently.
 */
class Prepenv(val linelength: Int = Prettyprint.pp_line_length) {
  /**
   * Rendered text goes here. print reads it back to build the context tree.
   */
  val out: StringBuilder = new StringBuilder
  /**
   * print replaces ppnode and ctxttree on each call.
   */
  val ctxt: PPContext = new PPContext(null)

  /** Prints obj into out at column indent and records its context tree. */
  def print(obj: Any, indent: Int): Unit = {
    // The whole object is linked with the empty path Nil, so it is the root that all field paths
    // below are relative to.
    val p = linked(Nil, obj, prep_obj(null, 0, obj))
    val root = Prepobj.render(p, out, linelength, indent)
    // The node for the printed object is taken as the first child of the render root, falling back
    // to the root itself when it has no children.
    ctxt.ppnode = root.children.headOption.getOrElse(root)
    ctxt.ctxttree = PPContext.to_contextnode(ctxt.ppnode, out.toString)
  }

  /* ------------------------------------------------------------------ binding strengths */

  private val strength_quant = 0
  /**
   * Strengths are ten times the parser's priorities, so that the 4.5 of not fits between integers.
   * It sits above and (40) and below priority 5 (50).
   */
  private val strength_not = 45
  /**
   * This equals the strength of an infix operation with priority 15, the highest that
   * infixstrength accepts.
   */
  private val strength_prefix = 150
  private val strength_postfix = 160
  /**
   * The atom strength is never below a required strength, so atoms never get parentheses.
   */
  private val strength_atom = 1000

  /**
   * The parentheses go outside the linked part, so the linked node covers only the expression
   * itself.
   */
  private def paren(p: Prepobj): Prepobj = group("(", p, ")")

  /** Infix strength of an operation (|prioint| * 10), 0 if it is not printed infix. */
  private def infixstrength(op: NumOp, nargs: Int): Int =
    // Only binary applications with a priority from -15 to 15, other than 0, and a non-outfix
    // symbol are infix. Example: priority -9 gives 90, and priority 16 gives 0.
    if (nargs == 2 && op.prioint != 0 && op.prioint.abs < 16 && !Outfixsym.outfixsymp(op.opsym)) op.prioint.abs * 10 else 0

  /** The strength with which the printed expression binds. */
  def strength(e: Any): Int = e match {
    // Quantifiers bind weakest of all (0), so any required strength above 0 parenthesizes them.
    case _: All | _: Ex | _: Lambda => strength_quant
    case Ap(f: InstOp, args) if f.rawop.opp =>
      val op = f.rawop
      // not is recognized by its identity with the global operation, not by its symbol name.
      if (op eq kiv.signature.GlobalSig.not_rop) strength_not
      else if (op eq kiv.signature.GlobalSig.ite_rop) strength_atom
      else if (Outfixsym.outfixsymp(op.opsym)) (if (op.prioint.abs == 1 && args.length == 2) strength_prefix else strength_atom)
      else if (args.length == 1 && op.prioint == -1) strength_prefix
      else if (args.length == 1 && op.prioint == 1) strength_postfix
      else if (infixstrength(op, args.length) > 0) infixstrength(op, args.length)
      else strength_atom
    case _: Ap => strength_atom
    // The binary temporal operators, at 5, bind more weakly than every infix operation (at least
    // 10).
    case _: Until | _: Unless | _: Sustains => 5
    case _: Alw | _: Ev | _: Snx | _: Wnx | _: Pall | _: Pex => strength_not
    case _: Boxe | _: Diae | _: Sdiae | _: Rgbox0 | _: Rgdia0 => strength_not
    case _: Prime | _: Dprime | _: Star => strength_postfix
    case _ => strength_atom
  }
  /** Whether the printed expression is open to the right (a quantifier body extends there). */
  def rightopen(e: Any): Boolean = e match {
    case _: All | _: Ex | _: Lambda => true
    // An operator application is open on the right when its last argument is. Example: a and all
    // x. p ends in a quantifier, so its body would swallow anything printed after it.
    case Ap(f: InstOp, args) if f.rawop.opp && strength(e) < strength_atom && strength(e) != strength_postfix =>
      args.nonEmpty && rightopen(args.last)
    case _: Alw | _: Ev | _: Snx | _: Wnx | _: Pall | _: Pex => false
    case _: Until | _: Unless | _: Sustains => false
    case _ => false
  }

  /**
   * The layout of the part e of container at link, in parentheses when it binds weaker than
   * required or when it is open to the right and something follows it.
   */
  def sub(container: Any, link: List[Int], e: Any, required: Int = 0, closed: Boolean = true): Prepobj = {
    // The position passed down to prep_obj is the last index of the link path; prep_ap's chain
    // test reads it.
    val p = prep_obj(container, link.lastOption.getOrElse(0), e)
    val needparen = e match {
      // Only expressions get parentheses here. Example: for an and (strength 40) as the left
      // operand of another and, with required 40 and closed false, (a and all x. p) and q is
      // parenthesized only because the operand is open on the right.
      case _: Expr => strength(e) < required || (!closed && rightopen(e))
      case _ => false
    }
    // The link path is relative to container. For example, List(1, 0) is the first argument of an
    // application.
    if (needparen) paren(linked(link, e, p)) else linked(link, e, p)
  }

  /* ------------------------------------------------------------------ dispatch */

  /** The layout of any object at position pos of container. */
  def prep_obj(container: Any, pos: Int, obj: Any): Prepobj = Prettyprint.find_alias(obj) match {
    // An object that has an alias registered with Prettyprint prints as that name and skips all
    // other layout.
    case Some(name) => Pptext(name)
    case None => obj match {
      case null => Pptext("null")
      case s: String => Prepobj.text(s)
      case s: Symbol => Pptext(s.name)
      // Patterns are tested before the Expr and Prog cases. patterns is a lazy val, so the
      // PrepPattern that calls back into this Prepenv is built only on first use.
      case x if patterns.patternp(x) => patterns.pat(x)
      case e: Expr => prep_expr(container, pos, e)
      case p: Prog => prep_prog(container, pos, p)
      case pa: PAp => prep_pap(container, pos, pa)
      case s: Seq => prep_seq(container, pos, s)
      case t: Type => prep_type(container, pos, t)
      case so: TyCo => prep_sort(container, pos, so)
      case op: NumOp => prep_numop(container, pos, op)
      case p: Proc => prep_proc(container, pos, p)
      case pt: ProcType => prep_proctype(container, pos, pt)
      case a: Assign => prep_assign(container, pos, a)
      case v: Vdecl => prep_vdecl(container, pos, v)
      case h: ExceptionHandler => prep_handler(container, pos, h)
      case es: ExceptionSpecification => prep_excspec(container, pos, es)
      case mc: MatchCase => prep_matchcase(container, pos, mc)
      case apl: Apl => prep_apl(container, pos, apl)
      case fpl: Fpl => prep_fpl(container, pos, fpl)
      case pd: Procdecl => prep_procdecl(container, pos, pd)
      case sp: kiv.spec.Spec => prep_spec(container, pos, sp)
      // Other KIV types lay themselves out and receive this environment so they can call back.
      case k: KivType => k.prep(container, pos, this)
      // Each element is linked by its index in the collection and separated by commas, with no
      // brackets around the list.
      case l: Iterable[_] => grouplist(sepby(l.toList.zipWithIndex.map { case (x, i) => sub(l, List(i), x) }, ","))
      case a: Array[_] => prep_obj(container, pos, a.toList)
      // None prints as empty text.
      case o: Option[_] => o.map(prep_obj(container, pos, _)).getOrElse(Pptext(""))
      // Tuples are recognized by class name and print as (a, b), with each component linked by its
      // index.
      case t: Product if t.getClass.getName.startsWith("scala.Tuple") =>
        group("(", grouplist(sepby(t.productIterator.toList.zipWithIndex.map { case (x, i) => sub(t, List(i), x) }, ",")), ")")
      case x => Prepobj.text(x.toString)
    }
  }

  /* ------------------------------------------------------------------ leaves */

  def prep_rawstring(str: String, pos: Int): Prepobj = Prepobj.text(str)
  /**
   * Like prep_rawstring, this prints the text as given; pos is not used.
   */
  def prep_string_full(str: String, pos: Int): Prepobj = Prepobj.text(str)
  def prep_sort(container: Any, pos: Int, so: TyCo): Prepobj = Pptext(so.sortsym.name)
  def prep_type(container: Any, pos: Int, ty: Type): Prepobj = Pptext(ty.pp_type)
  def prep_tyap(container: Any, pos: Int, ty: Type): Prepobj = Pptext(ty.pp_type)
  def prep_funtype(container: Any, pos: Int, ty: Type): Prepobj = Pptext(ty.pp_type)
  /**
   * Numbers print as their value, and string constants in double quotes.
   */
  def prep_numop(container: Any, pos: Int, op: NumOp): Prepobj = op match {
    case o: Op => Pptext(opname(o))
    case n: Numint => Pptext(n.numint.toString)
    case s: Numstring => Pptext("\"" + s.numstring + "\"")
    case _ => Pptext(op.opsym.name)
  }
  def prep_proc(container: Any, pos: Int, p: Proc): Prepobj = Pptext(p.procsym.name)
  /** A procedure type: value parameter types, then ": var types", ": out types" and "-> result". */
  def prep_proctype(container: Any, pos: Int, pt: ProcType): Prepobj = {
    // Parameter types are joined with " × ".
    def tys(l: List[Type]) = l.map(_.pp_basictype).mkString(" × ")
    // The var group is printed whenever var or out parameters exist, and the result type is
    // omitted when it is unit. Example: value [nat], var [], out [bool] with unit result gives
    // "nat :  : bool".
    Pptext(tys(pt.mvalueparams) +
      (if (pt.mvarparams.isEmpty && pt.moutparams.isEmpty) "" else " : " + tys(pt.mvarparams)) +
      (if (pt.moutparams.isEmpty) "" else " : " + tys(pt.moutparams)) +
      (if (pt.resulttype == kiv.signature.GlobalSig.unit_type) "" else " -> " + pt.resulttype.pp_type))
  }

  /** The name of an operation as it is written: the logical connectives in words. */
  def opname(op: NumOp): String = {
    import kiv.signature.GlobalSig._
    // The connectives are recognized by identity with the global operations and spelled as the
    // parser reads them; every other operation prints its symbol name.
    if (op eq not_rop) "not"
    else if (op eq and_rop) "and"
    else if (op eq or_rop) "or"
    else if (op eq imp_rop) "->"
    else if (op eq equiv_rop) "<->"
    else op match {
      case n: Numint => n.numint.toString
      case s: Numstring => "\"" + s.numstring + "\""
      case _ => op.opsym.name
    }
  }

  /* ------------------------------------------------------------------ expressions */

  private def vl(container: Any, first: Int, xs: List[Expr]): Prepobj =
    // The variable at index i is linked as List(first, 0, i): the container's field first, then
    // the list inside it, then the element.
    grouplist(sepby(xs.zipWithIndex.map { case (x, i) => sub(container, List(first, 0, i), x) }, ","))

  /** Exception specifications "op : fma" and (the default) "fma". */
  private def excspecs(container: Any, start: Int, excs: List[ExceptionSpecification]): List[Prepobj] =
    // Specification i takes position start+2i for its operation, or for its formula when it is a
    // default, and start+2i+1 for the formula after an operation. Example: with start 2, the
    // second specification's operation is at 4 and its formula at 5.
    excs.zipWithIndex.map { case (es, i) => es match {
      case OpExceptionSpecification(op, fma) =>
        group(linked(List(start + 2 * i), op, Pptext(opname(op))), Pptext(" :"), brk(2), sub(container, List(start + 2 * i + 1), fma))
      case DefaultExceptionSpecification(fma) => sub(container, List(start + 2 * i), fma)
      case other => prep_obj(container, 0, other)
    }}

  /**
   * A formula with exception specifications: fma, or (fma; spec, ...). The default specification
   * that the parser adds to a box or diamond written without one is left out at the end.
   */
  private def postfma(container: Any, fmapos: Int, fma: Expr, excs0: List[ExceptionSpecification]): Prepobj = {
    // Boxes and diamonds each have a default specification list. Any other container has none, so
    // nothing is dropped.
    val default = container match {
      case _: Boxe => ExceptionSpecification.default_box
      case _: Diae | _: Sdiae => ExceptionSpecification.default_dia
      case _ => Nil
    }
    // Only a trailing specification equal to the first default is dropped, and only one. Example:
    // [p] q; default : fma with fma as the default prints as [p] q.
    val excs = if (default.nonEmpty && excs0.lastOption == default.headOption) excs0.init else excs0
    // Without specifications the formula follows the box directly, so anything binding below the
    // prefix strength is parenthesized: [p] (a and b).
    if (excs.isEmpty) sub(container, List(fmapos), fma, strength_prefix)
    else group("(", sub(container, List(fmapos), fma), ";", brk(1), grouplist(sepby(excspecs(container, fmapos + 1, excs), ",")), ")")
  }

  /** Whether the text has a comma outside of brackets. */
  def toplevelcommap(str: String): Boolean = {
    // Opening brackets of all three kinds raise the depth and closing ones lower it. Only a comma
    // met at depth 0 counts, and the scan stops at the first such comma.
    var depth = 0
    str.exists { c =>
      if (c == '(' || c == '[' || c == '{') depth += 1
      else if (c == ')' || c == ']' || c == '}') depth -= 1
      c == ',' && depth == 0
    }
  }
  /** The program part of a box or diamond; in braces if its commas would split the parts. */
  private def boxprog(container: Any, link: List[Int], p: PExpr): Prepobj = {
    // The link is applied inside the braces, so that the linked node covers only the program.
    val l = prep_obj(container, link.last, p)
    if (toplevelcommap(l.flatstring)) group("{ ", linked(link, p, l), " }") else linked(link, p, l)
  }

  /**
   * Cases are tried in order. The Ap case delegates to prep_ap, and unknown expressions fall back
   * to their toString.
   */
  def prep_expr(container: Any, pos: Int, e: Expr): Prepobj = e match {
    case x: Xov => Pptext(x.xovsym.name)
    // A bare operation prints through prep_numop with the expression as its container.
    case InstOp(op, _) => prep_numop(e, 0, op)
    case a: Ap => prep_ap(container, pos, a)
    // The body is printed with no required strength, because a quantifier body extends to the
    // right anyway.
    case All(vs, fma) => group("all ", vl(e, 0, vs), ".", brk(2), sub(e, List(1), fma))
    case Ex(vs, fma) => group("ex ", vl(e, 0, vs), ".", brk(2), sub(e, List(1), fma))
    case Lambda(vs, body) => group("lambda ", vl(e, 0, vs), ".", brk(2), sub(e, List(1), body))
    // The program is at position 0 and the formula at 1, and the exception specifications start at
    // 2.
    case Boxe(prog, fma, excs) => group("[", sub(e, List(0), prog), "]", brk(2), postfma(e, 1, fma, excs))
    case Diae(prog, fma, excs) => group("\\< ", sub(e, List(0), prog), " \\>", brk(2), postfma(e, 1, fma, excs))
    case Sdiae(prog, fma, excs) => group("\\<| ", sub(e, List(0), prog), " \\|>", brk(2), postfma(e, 1, fma, excs))
    case Rgbox0(vs, rely, guar, inv, prog, fma, excs) =>
      // The variables are at 0, rely at 1, guarantee at 2, invariant at 3, program at 4 and
      // formula at 5, with specifications from 6 on. Rgdia0 inserts run at 4 and moves the rest up
      // by one.
      group("[: ", vl(e, 0, vs), " |", brk(3), sub(e, List(1), rely), ",", brk(3), sub(e, List(2), guar), ",", brk(3),
        sub(e, List(3), inv), ",", brk(3), boxprog(e, List(4), prog), "]", brk(2), postfma(e, 5, fma, excs))
    case Rgdia0(vs, rely, guar, inv, run, prog, fma, excs) =>
      group("\\<: ", vl(e, 0, vs), " |", brk(3), sub(e, List(1), rely), ",", brk(3), sub(e, List(2), guar), ",", brk(3),
        sub(e, List(3), inv), ",", brk(3), sub(e, List(4), run), ",", brk(3), boxprog(e, List(5), prog), " \\>", brk(2),
        postfma(e, 6, fma, excs))
    case Varprogexpr(vs, prog) => group("[: ", vl(e, 0, vs), " |", brk(3), boxprog(e, List(1), prog), "]")
    case Laststep => prep_last(container, pos, e)
    case Blocked => prep_blocked(container, pos, e)
    // The operation, when present, is linked at position 0. Without it this prints lastexc().
    case LastExc(optop) => group("lastexc(", optop.map(op => linked(List(0), op, Pptext(opname(op)))).getOrElse(Pptext("")), ")")
    // The operand must bind at least as strongly as a postfix operator, so an infix operand prints
    // as (a + b)'.
    case Prime(x) => group(sub(e, List(0), x, strength_postfix), "'")
    case Dprime(x) => group(sub(e, List(0), x, strength_postfix), "''")
    // The variable is laid out directly, with no link and no parentheses.
    case OldXov(x) => group(prep_expr(e, 0, x), "~")
    case Numexpr(x) => group("#", sub(e, List(0), x, strength_prefix))
    case Star(x) => group(sub(e, List(0), x, strength_postfix), " star")
    // A temporal prefix requires prefix strength, so \G a and b is printed as \G (a and b).
    case Alw(x) => group("\\G ", sub(e, List(0), x, strength_prefix))
    case Ev(x) => group("\\F ", sub(e, List(0), x, strength_prefix))
    case Snx(x) => group("\\X ", sub(e, List(0), x, strength_prefix))
    case Wnx(x) => group("\\W ", sub(e, List(0), x, strength_prefix))
    case p: Pall => group("\\A ", sub(e, List(0), p.fma, strength_prefix))
    case p: Pex => group("\\E ", sub(e, List(0), p.fma, strength_prefix))
    // Both operands require prefix strength, so any infix operand is parenthesized on either side.
    case Until(a, b) => group(sub(e, List(0), a, strength_prefix), brk(2), "until ", sub(e, List(1), b, strength_prefix))
    case Unless(a, b) => group(sub(e, List(0), a, strength_prefix), brk(2), "unless ", sub(e, List(1), b, strength_prefix))
    case Sustains(a, b) => group(sub(e, List(0), a, strength_prefix), brk(2), "-+-> ", sub(e, List(1), b, strength_prefix))
    // The arguments sit inside the call's own parentheses, so they need none.
    case Tlprefix(a, b) => group("tlprefix(", sub(e, List(0), a), ",", brk(2), sub(e, List(1), b), ")")
    case _ => Prepobj.text(e.toString)
  }

  def prep_last(container: Any, pos: Int, e: Expr): Prepobj = Pptext("last")
  def prep_blocked(container: Any, pos: Int, e: Expr): Prepobj = Pptext("blocked")

  def prep_ap(container: Any, pos: Int, ap: Ap): Prepobj = {
    import kiv.signature.GlobalSig
    // The arguments are linked as List(1, i) and the function as List(0), matching the two fields
    // of an application.
    val args = ap.termlist
    // s chooses the layout in the branches below. A prefix operator's operand must reach strength
    // 150. For not it must reach 50, so every connective, until and not itself are parenthesized
    // after not: not (a and b).
    val s = strength(ap)
    ap.fct match {
      case f: InstOp if f.rawop.opp =>
        val op = f.rawop
        val name = opname(op)
        // The operator name is linked at position 0, so the context tree can point at the operator
        // symbol itself.
        val fct = linked(List(0), f, Pptext(name))
        // if-then-else with three arguments prints as (c :: a; b). Its own parentheses make it an
        // atom.
        if ((op eq GlobalSig.ite_rop) && args.length == 3)
          group("(", sub(ap, List(1, 0), args(0)), " ::", brk(1), sub(ap, List(1, 1), args(1)), ";", brk(1),
            sub(ap, List(1, 2), args(2)), ")")
        else if (op.opsym == GlobalSig.tupconstrsym)
          group("(", grouplist(sepby(args.zipWithIndex.map { case (a, i) => sub(ap, List(1, i), a) }, ",")), ")")
        else if (op.opsym == GlobalSig.modfunsym && args.length >= 3)
          // A function update with at least three arguments prints as f[k := v]: the first
          // argument is the function, the last is the new value, and those in between are the
          // updated arguments, linked at 1..n-2.
          group(sub(ap, List(1, 0), args.head, strength_postfix), "[",
            grouplist(sepby(args.tail.init.zipWithIndex.map { case (a, i) => sub(ap, List(1, i + 1), a) }, ",")),
            " :=", brk(2), sub(ap, List(1, args.length - 1), args.last), "]")
        else if (Outfixsym.outfixsymp(op.opsym) && args.nonEmpty) {
          // Outfix operations print the opening bracket string computed from the name, then their
          // arguments, then the operator name.
          val open = Outfixsym.openbracketstr(name)
          def argl(from: Int, l: List[Expr]) =
            grouplist(sepby(l.zipWithIndex.map { case (a, i) => sub(ap, List(1, i + from), a) }, ","))
          op.prioint match {
            // Priority ±2 with at least two arguments puts the first argument in front, like a
            // postfix operand, and the rest inside the brackets.
            case 2 | -2 if args.length >= 2 =>
              group(sub(ap, List(1, 0), args.head, strength_postfix), open, argl(1, args.tail), fct)
            // Priority -1 with two arguments puts the first argument inside the brackets and the
            // second after them, at prefix strength.
            case -1 if args.length == 2 =>
              group(open, sub(ap, List(1, 0), args.head), fct, " ", sub(ap, List(1, 1), args(1), strength_prefix))
            // Priority 1 with two arguments puts the first argument in front and the second after
            // the brackets.
            case 1 if args.length == 2 =>
              group(sub(ap, List(1, 0), args.head, strength_postfix), " ", open, fct, " ", sub(ap, List(1, 1), args(1), strength_prefix))
            // Otherwise all arguments go inside the brackets, linked from index 0.
            case _ => group(open, argl(0, args), fct)
          }
        }
        else if (s == strength_not || s == strength_prefix)
          // a blank after the operator, else the lexer reads "~i" as one symbol
          group(fct, " ", sub(ap, List(1, 0), args.head, if (s == strength_not) 50 else strength_prefix))
        else if (s == strength_postfix)
          // The postfix operand must bind at least as strongly as a postfix operator. The operand
          // and the operator are always separated by a blank.
          group(sub(ap, List(1, 0), args.head, strength_postfix), if (name.head.isLetterOrDigit) " " else " ", fct)
        else if (s < strength_atom) {
          // as the parser reads them, only implication is right associative
          val left = !(op eq GlobalSig.imp_rop)
          // the operations of a chain a op b op c break their lines together, with the operands aligned
          val chained = container match {
            // chained is true when this application is the operand, on the associative side, of
            // the same operation. pos is the last index of the link that sub passed in, 0 for the
            // left operand and 1 for the right. Example: in (a + b) + c the inner a + b is
            // chained.
            case Ap(f: InstOp, _) => (f.rawop eq op) && pos == (if (left) 0 else 1)
            case _ => false
          }
          // chainhead is true when this application's own operand on the associative side is the
          // same operation, as for the outer + in (a + b) + c.
          val chainhead = args(if (left) 0 else 1) match {
            case Ap(f: InstOp, _) => f.rawop eq op
            case _ => false
          }
          // The operand on the associative side may bind equally (s) and the other side must bind
          // more strongly (s+1). For a left-associative priority-9 operation, a - (b - c) keeps
          // its parentheses (90 < 91) and (a - b) - c loses them. The left operand is not closed,
          // so an operand open on the right is parenthesized.
          val parts = List(sub(ap, List(1, 0), args(0), if (left) s else s + 1, false), Pptext(" "), fct,
            brk(if (chained || chainhead) 0 else 2), sub(ap, List(1, 1), args(1), if (left) s + 1 else s))
          // Only a chained link builds its Ppgroup directly with the last flag set; a chain head
          // and an unchained application use grouplist.
          if (chained) Ppgroup(parts, None, null, true) else grouplist(parts)
        }
        else if (op.prioint == 16 && args.nonEmpty)
          // Priority 16 is dot notation: the first argument must be an atom, and any further
          // arguments follow in parentheses. Example: x.f, or x.f(y).
          group(sub(ap, List(1, 0), args.head, strength_atom), ".", fct,
            if (args.tail.isEmpty) Pptext("")
            else group("(", grouplist(sepby(args.tail.zipWithIndex.map { case (a, i) => sub(ap, List(1, i + 1), a) }, ",")), ")"))
        else
          // Any other operation prints as name(args), with the arguments linked from List(1, 0).
          group(fct, "(", grouplist(sepby(args.zipWithIndex.map { case (a, i) => sub(ap, List(1, i), a) }, ",")), ")")
      case f =>
        // A function that is not an operation, such as a variable or a lambda, must be an atom, so
        // a lambda prints as (lambda x. t)(a).
        group(sub(ap, List(0), f, strength_atom), "(",
          grouplist(sepby(args.zipWithIndex.map { case (a, i) => sub(ap, List(1, i), a) }, ",")), ")")
    }
  }

  /** The printer of patterns. */
  lazy val patterns: PrepPattern = new PrepPattern(this)

  /**
   * Ignores container and pos, because pattern layouts carry no links.
   */
  def prep_patap(container: Any, pos: Int, pa: Any): Prepobj = patterns.pat(pa)

  /**
   * Lays out a PAp like an application: the function must be an atom, and the arguments are linked
   * at List(1, i).
   */
  def prep_pap(container: Any, pos: Int, pa: PAp): Prepobj =
    group(sub(pa, List(0), pa.pfct, strength_atom), "(",
      grouplist(sepby(pa.ptermlist.zipWithIndex.map { case (a, i) => sub(pa, List(1, i), a) }, ",")), ")")

  /* ------------------------------------------------------------------ sequents */

  def prep_seq(container: Any, pos: Int, s: Seq): Prepobj = {
    // Each side's formula list is linked as a whole at List(side) and separated by commas.
    def fl(side: Int, fmas: List[Expr]) =
      linked(List(side), fmas, grouplist(sepby(fmas.zipWithIndex.map { case (f, i) => sub(s, List(0, i), f) }, ",")))
    val ant = fl(0, s.ant)
    val suc = fl(1, s.suc)
    // An empty antecedent is left out, so the sequent starts with |-.
    if (s.ant.isEmpty) group("|- ", suc)
    else group(ant, brk(0), "|- ", suc)
  }
  /**
   * The sequent's toString is printed as plain text through prep_obj.
   */
  def prep_structseq(container: Any, pos: Int, s: Any): Prepobj = prep_obj(container, pos, s.toString)
  def prep_goalinfo(container: Any, pos: Int, g: Any): Prepobj = Prepobj.text(g.toString)
  def prep_mapping(container: Any, pos: Int, m: Any): Prepobj = Prepobj.text(m.toString)
  def prep_morphism(container: Any, pos: Int, m: Any): Prepobj = Prepobj.text(m.toString)

  /* ------------------------------------------------------------------ programs */

  /** A program part; compounds that are not closed get braces. */
  private def psub(container: Any, link: List[Int], p: Any, block: Boolean = true): Prepobj = p match {
    // When block is set, compound programs get braces, with the link inside them. All other
    // programs go through sub, which gives programs no parentheses.
    case _: Comp | _: Por | _: Itlpor | _: IntPar | _: Apar | _: Spar | _: Rpar if block =>
      group("{ ", linked(link, p, prep_obj(container, link.lastOption.getOrElse(0), p)), " }")
    case _ => sub(container, link, p)
  }

  /**
   * Every program kind dispatches to its own prep_ method. Unknown kinds fall back to toString.
   */
  def prep_prog(container: Any, pos: Int, p: Prog): Prepobj = p match {
    case Skip => prep_skip(container, pos, p)
    case Abort => prep_abort(container, pos, p)
    case Pblocked => prep_pblocked(container, pos, p)
    case x: Parasg1 => prep_parasg1(container, pos, x)
    case x: Comp => prep_comp(container, pos, x)
    case x: If0 => prep_if0(container, pos, x)
    case x: Itlif0 => prep_itlif0(container, pos, x)
    case x: While => prep_while(container, pos, x)
    case x: Itlwhile => prep_itlwhile(container, pos, x)
    case x: Let => prep_let(container, pos, x)
    case x: Itllet => prep_itllet(container, pos, x)
    case x: Precall => prep_precall(container, pos, x)
    case x: Call => prep_call(container, pos, x)
    case x: Bcall => prep_bcall(container, pos, x)
    case x: Choose => prep_choose(container, pos, x)
    case x: Itlchoose => prep_itlchoose(container, pos, x)
    case x: Forall => prep_forall(container, pos, x)
    case x: Await => prep_await(container, pos, x)
    case x: Throw0 => prep_throw0(container, pos, x)
    case x: TryCatch => prep_trycatch(container, pos, x)
    case x: MatchProg => prep_matchprog(container, pos, x)
    case x: Exprprog => prep_exprprog(container, pos, x)
    case x: Loop => prep_loop(container, pos, x)
    case x: Annotated => prep_annotated(container, pos, x)
    case x: Labeled3 => prep_labeled3(container, pos, x)
    case x: ReturnProg => prep_returnprog(container, pos, x)
    case x: ReturnAsg => prep_returnasg(container, pos, x)
    case x: Pstar => prep_pstar(container, pos, x)
    case x: Atomic => prep_atomic(container, pos, x)
    case x: Por => prep_por(container, pos, x)
    case x: When => prep_when(container, pos, x)
    case x: Itlpor => prep_itlpor(container, pos, x)
    case x: IntPar => prep_intpar(container, pos, x)
    case x: Apar => prep_apar(container, pos, x)
    case x: Spar => prep_spar(container, pos, x)
    case x: Rpar => prep_rpar(container, pos, x)
    case _ => Prepobj.text(p.toString)
  }

  def prep_skip(container: Any, pos: Int, p: Prog): Prepobj = Pptext("skip")
  def prep_abort(container: Any, pos: Int, p: Prog): Prepobj = Pptext("abort")
  def prep_pblocked(container: Any, pos: Int, p: Prog): Prepobj = Pptext("pblocked")

  def prep_assign(container: Any, pos: Int, a: Assign): Prepobj = a match {
    case x: Asg => prep_asg(container, pos, x)
    case x: Rasg => prep_rasg(container, pos, x)
    case x: Casg => prep_casg(container, pos, x)
    case _ => Prepobj.text(a.toString)
  }
  def prep_asg(container: Any, pos: Int, a: Asg): Prepobj =
    // The variable is linked at 0 and the term at 1.
    group(sub(a, List(0), a.vari), " :=", brk(2), sub(a, List(1), a.term))
  def prep_rasg(container: Any, pos: Int, a: Rasg): Prepobj = group(sub(a, List(0), a.vari), " := ?")
  def prep_casg(container: Any, pos: Int, a: Casg): Prepobj =
    group(sub(a, List(0), a.vari), " :=c", brk(2), sub(a, List(1), a.chooseterm))
  def prep_parasg1(container: Any, pos: Int, p: Parasg1): Prepobj =
    // The assignments of a parallel assignment are linked at List(0, i) and separated by commas,
    // with no brackets.
    grouplist(sepby(p.assignlist1.zipWithIndex.map { case (a, i) => sub(p, List(0, i), a) }, ","))

  def prep_vdecl(container: Any, pos: Int, v: Vdecl): Prepobj = v match {
    // A declaration without a value prints as x = ?.
    case Vardecl(x, t) => group(sub(v, List(0), x), " =", brk(2), sub(v, List(1), t))
    case Rvardecl(x) => group(sub(v, List(0), x), " = ?")
    case _ => Prepobj.text(v.toString)
  }

  /** p1; p2 -- the parser groups compositions to the right, so a composition on the left gets braces. */
  def prep_comp(container: Any, pos: Int, p: Comp): Prepobj =
    // The left program is linked at 0, inside the braces when it is itself a composition. The
    // right program is linked at 1 and never needs braces.
    group(p.prog1 match {
      case _: Comp => group("{ ", linked(List(0), p.prog1, prep_obj(p, 0, p.prog1)), " }")
      case _ => sub(p, List(0), p.prog1)
    }, ";", brk(0), sub(p, List(1), p.prog2))

  /**
   * The test is linked at 0, the then branch at 1 and the else branch at 2. Both branches use
   * psub, so compound branches get braces.
   */
  private def ifprog(kw: String, p: Prog, bxp: PExpr, p1: PExpr, optp2: Option[PExpr]): Prepobj =
    group(kw + " ", sub(p, List(0), bxp), " then", brk(2), psub(p, List(1), p1),
      optp2.map(p2 => group(brk(0), "else", brk(2), psub(p, List(2), p2))).getOrElse(Pptext("")))
  def prep_if0(container: Any, pos: Int, p: If0): Prepobj = ifprog("if", p, p.bxp, p.prog1, p.optprog2)
  def prep_itlif0(container: Any, pos: Int, p: Itlif0): Prepobj = ifprog("if*", p, p.bxp, p.prog1, p.optprog2)
  def prep_while(container: Any, pos: Int, p: While): Prepobj =
    group("while ", sub(p, List(0), p.bxp), " do", brk(2), psub(p, List(1), p.prog))
  def prep_itlwhile(container: Any, pos: Int, p: Itlwhile): Prepobj =
    group("while* ", sub(p, List(0), p.bxp), " do", brk(2), psub(p, List(1), p.prog))

  /**
   * Declarations are linked at List(0, i) and the body at 1.
   */
  private def letprog(kw: String, p: Prog, vdl: List[Vdecl], body: PExpr): Prepobj =
    group(kw + " ", grouplist(sepby(vdl.zipWithIndex.map { case (v, i) => sub(p, List(0, i), v) }, ",")), " in", brk(2),
      psub(p, List(1), body))
  def prep_let(container: Any, pos: Int, p: Let): Prepobj = letprog("let", p, p.vdl, p.prog)
  def prep_itllet(container: Any, pos: Int, p: Itllet): Prepobj = letprog("let*", p, p.vdl, p.prog)

  /** Actual parameters: (values; vars; outs), trailing empty groups left out. */
  def prep_apl(container: Any, pos: Int, apl: Apl): Prepobj = {
    // The links are built relative to container, not apl: List(1, k, i) is field 1 of the call,
    // group k (values, vars, outs) and index i.
    def part(k: Int, l: List[Any]) = grouplist(sepby(l.zipWithIndex.map { case (a, i) => sub(container, List(1, k, i), a) }, ","))
    val parts = List(part(0, apl.avalueparams), part(1, apl.avarparams), part(2, apl.aoutparams))
    // Trailing empty groups are left out. Example: values [a] alone prints as (a), and an out
    // parameter with no var parameters prints as (a; ; b).
    val n = if (apl.aoutparams.nonEmpty) 3 else if (apl.avarparams.nonEmpty) 2 else 1
    group("(", grouplist(sepby(parts.take(n), ";")), ")")
  }
  def prep_fpl(container: Any, pos: Int, fpl: Fpl): Prepobj = {
    // Formal parameters print as bare names with no links, grouped by semicolons in the same way
    // as actual parameters.
    def part(l: List[Xov]) = grouplist(sepby(l.map(x => Pptext(x.xovsym.name): Prepobj), ","))
    val n = if (fpl.foutparams.nonEmpty) 3 else if (fpl.fvarparams.nonEmpty) 2 else 1
    group("(", grouplist(sepby(List(part(fpl.fvalueparams), part(fpl.fvarparams), part(fpl.foutparams)).take(n), ";")), ")")
  }
  def prep_procdecl(container: Any, pos: Int, pd: Procdecl): Prepobj =
    // The procedure name is followed by its formal parameters and, at link 2, its body.
    group(Pptext(pd.proc.procsym.name), prep_fpl(pd, 1, pd.fpl), brk(2), psub(pd, List(2), pd.prog))
  def prep_precall(container: Any, pos: Int, p: Precall): Prepobj =
    group(Pptext(p.procsym.name), prep_apl(p, 1, p.apl))
  def prep_call(container: Any, pos: Int, p: Call): Prepobj =
    // Only this call form links the procedure itself, at position 0; prep_precall prints the
    // symbol name alone.
    group(linked(List(0), p.proc, Pptext(p.proc.procsym.name)), prep_apl(p, 1, p.apl))
  def prep_bcall(container: Any, pos: Int, p: Bcall): Prepobj =
    // A bounded call adds times and its bound, linked at 2.
    group(linked(List(0), p.proc, Pptext(p.proc.procsym.name)), prep_apl(p, 1, p.apl), " times", brk(2), sub(p, List(2), p.cxp))

  private def chooseprog(kw: String, p: Prog, vs: List[Xov], bxp: Expr, p1: PExpr, p2: PExpr): Prepobj =
    // The variables are at (0, i), the condition at 1, the body at 2 and the ifnone branch at 3.
    // with is dropped for a true condition, and ifnone is dropped when the alternative is abort.
    group(kw + " ", grouplist(sepby(vs.zipWithIndex.map { case (x, i) => sub(p, List(0, i), x) }, ",")),
      if (bxp.truep) Pptext("") else group(" with", brk(2), sub(p, List(1), bxp)),
      " in", brk(2), psub(p, List(2), p1),
      if (p2.abortp) Pptext("") else group(brk(0), "ifnone", brk(2), psub(p, List(3), p2)))
  def prep_choose(container: Any, pos: Int, p: Choose): Prepobj = chooseprog("choose", p, p.choosevl, p.simplebxp, p.prog, p.prog2)
  def prep_itlchoose(container: Any, pos: Int, p: Itlchoose): Prepobj = chooseprog("choose*", p, p.choosevl, p.simplebxp, p.prog, p.prog2)
  def prep_forall(container: Any, pos: Int, p: Forall): Prepobj =
    // Only Some(false) in optrgfair prints the nf variant, and the with clause is dropped for a
    // true condition.
    group(if (p.optrgfair.contains(false)) "forall\\||nf " else "forall\\|| ", grouplist(sepby(p.forallvl.zipWithIndex.map { case (x, i) => sub(p, List(0, i), x) }, ",")),
      if (p.simplebxp.truep) Pptext("") else group(" with", brk(2), sub(p, List(1), p.simplebxp)),
      " do", brk(2), psub(p, List(2), p.prog))
  def prep_await(container: Any, pos: Int, p: Await): Prepobj = group("await ", sub(p, List(0), p.simplebxp))
  /**
   * The exception operation is printed by name and linked at position 0.
   */
  def prep_throw0(container: Any, pos: Int, p: Throw0): Prepobj = group("throw ", linked(List(0), p.op, Pptext(opname(p.op))))
  def prep_handler(container: Any, pos: Int, h: ExceptionHandler): Prepobj = h match {
    case x: OpHandler => prep_ophandler(container, pos, x)
    case x: DefaultHandler => prep_defaulthandler(container, pos, x)
    case _ => Prepobj.text(h.toString)
  }
  def prep_ophandler(container: Any, pos: Int, h: OpHandler): Prepobj =
    // The handled operation is printed without a link, and the program is at link 1.
    group("case ", Pptext(opname(h.op)), " :", brk(2), psub(h, List(1), h.prog))
  def prep_defaulthandler(container: Any, pos: Int, h: DefaultHandler): Prepobj =
    group("default :", brk(2), psub(h, List(0), h.prog))
  def prep_trycatch(container: Any, pos: Int, p: TryCatch): Prepobj =
    // The handlers are linked at (1, i) and separated by semicolons inside the catch braces.
    group("try { ", sub(p, List(0), p.prog), " }", brk(0), "catch { ",
      grouplist(sepby(p.handlers.zipWithIndex.map { case (h, i) => sub(p, List(1, i), h) }, ";")), " }")
  def prep_matchcase(container: Any, pos: Int, mc: MatchCase): Prepobj =
    group("case ", sub(mc, List(0), mc.matchPat), " ->", brk(2), psub(mc, List(1), mc.prog))
  def prep_matchprog(container: Any, pos: Int, p: MatchProg): Prepobj =
    // The cases are linked at (1, i) and separated by semicolons inside braces after the matched
    // variable.
    group("match ", sub(p, List(0), p.matchVar), " with {", brk(2),
      grouplist(sepby(p.matchCases.zipWithIndex.map { case (c, i) => sub(p, List(1, i), c) }, ";", 2)), brk(0), "}")
  def prep_exprprog(container: Any, pos: Int, p: Exprprog): Prepobj = group("[PL ", sub(p, List(0), p.fma), "]")
  def prep_loop(container: Any, pos: Int, p: Loop): Prepobj =
    group("loop ", psub(p, List(0), p.prog), brk(0), "times ", sub(p, List(1), p.cxp))
  def prep_annotated(container: Any, pos: Int, p: Annotated): Prepobj =
    // Only the program of an annotated statement is printed, at link 3. Without a program it
    // prints as skip.
    p.optProg.map(q => psub(p, List(3), q)).getOrElse(Pptext("skip"))
  def prep_labeled3(container: Any, pos: Int, p: Labeled3): Prepobj =
    // label: precedes the program at link 3, or stands alone when there is no program.
    p.optProg.map(q => group(Pptext(p.label + ":"), brk(2), psub(p, List(3), q))).getOrElse(Pptext(p.label + ":"))
  def prep_returnprog(container: Any, pos: Int, p: ReturnProg): Prepobj =
    // The label, if present, follows :-, and the returned expression is linked at 1.
    group("return", p.returnlabel.map(l => Pptext(" :- " + l)).getOrElse(Pptext("")),
      p.returnexpr.map(e => group(" ", sub(p, List(1), e))).getOrElse(Pptext("")))
  def prep_returnasg(container: Any, pos: Int, p: ReturnAsg): Prepobj =
    // The optional target variable at link 3 is printed before := and the body, which is at link
    // 1.
    group(p.optXov.map(x => group(sub(p, List(3), x), " := ")).getOrElse(Pptext("")), psub(p, List(1), p.body))
  /**
   * The body is always in braces, so star applies to all of it.
   */
  def prep_pstar(container: Any, pos: Int, p: Pstar): Prepobj = group("{ ", sub(p, List(0), p.prog), " } star")
  def prep_atomic(container: Any, pos: Int, p: Atomic): Prepobj =
    // The condition is at link 0 inside parentheses, and the body is at link 1 inside braces.
    group("atomic (", sub(p, List(0), p.simplebxp), ") {", brk(2), sub(p, List(1), p.prog), brk(0), "}")
  /** Both choices in braces: an assignment's term before "or" would read it as a disjunction. */
  def prep_por(container: Any, pos: Int, p: Por): Prepobj =
    group("{ ", sub(p, List(0), p.prog1), " }", brk(0), "or { ", sub(p, List(1), p.prog2), " }")
  def prep_itlpor(container: Any, pos: Int, p: Itlpor): Prepobj =
    group("{ ", sub(p, List(0), p.prog1), " }", brk(0), "or* { ", sub(p, List(1), p.prog2), " }")
  def prep_when(container: Any, pos: Int, p: When): Prepobj = group("when ", psub(p, List(0), p.prog))
  def prep_intpar(container: Any, pos: Int, p: IntPar): Prepobj = {
    // The precedence picks a left marker, a blocked flag and a right marker. Example: PrecRight
    // with fair true gives the operator text \||>.
    val (l, b, r) = p.precedence match {
      case PrecLeft => ("<", "", "") case PrecRight => ("", "", ">")
      case PrecLeftBlocked => ("<", "b", "") case PrecRightBlocked => ("", "b", ">")
      case _ => ("", "", "")
    }
    val opstr = "\\" + l + "||" + (if (p.fair) "" else "nf") + b + r
    // The labels are at 0 and 2 and the programs at 1 and 3.
    group(sub(p, List(0), p.lbl1), " ::- ", psub(p, List(1), p.prog1), brk(0), opstr + " ",
      sub(p, List(2), p.lbl2), " ::- ", psub(p, List(3), p.prog2))
  }
  private def parprog(opstr: String, p: Prog, p1: PExpr, p2: PExpr): Prepobj =
    // The two programs are linked at 1 and 3, the same positions prep_intpar gives its programs,
    // and compound sides get braces.
    group(psub(p, List(1), p1), brk(0), opstr + " ", psub(p, List(3), p2))
  def prep_apar(container: Any, pos: Int, p: Apar): Prepobj = parprog("||", p, p.prog1, p.prog2)
  def prep_spar(container: Any, pos: Int, p: Spar): Prepobj = parprog("||s", p, p.prog1, p.prog2)
  def prep_rpar(container: Any, pos: Int, p: Rpar): Prepobj = parprog("||r", p, p.prog1, p.prog2)

  def prep_excspec(container: Any, pos: Int, es: ExceptionSpecification): Prepobj = es match {
    // The operation is linked at 0 and the formula at 1. A default specification links its formula
    // at 0.
    case OpExceptionSpecification(op, fma) => group(linked(List(0), op, Pptext(opname(op))), " :", brk(2), sub(es, List(1), fma))
    case DefaultExceptionSpecification(fma) => group("default :", brk(2), sub(es, List(0), fma))
    case _ => Prepobj.text(es.toString)
  }

  /* ------------------------------------------------------------------ declarations */

  def prep_declaration(container: Any, pos: Int, d: Any): Prepobj = d match {
    // A declaration prints as its name and a colon, then the procedure declaration. The comment
    // field is not printed.
    case Declaration(name, pd, comment) => group(Pptext(name + ":"), brk(2), prep_procdecl(d, 1, pd))
    case _ => Prepobj.text(d.toString)
  }
  def prep_extdeclaration(container: Any, pos: Int, d: Any): Prepobj = d match {
    case Extdeclaration(name, pd, comment) => group(Pptext(name + ":"), brk(2), prep_procdecl(d, 1, pd))
    case _ => Prepobj.text(d.toString)
  }
  /**
   * These declaration kinds are printed as their toString, with no layout or links.
   */
  def prep_opdeclaration0(container: Any, pos: Int, d: Any): Prepobj = Prepobj.text(d.toString)
  def prep_labopdecl(container: Any, pos: Int, d: Any): Prepobj = Prepobj.text(d.toString)
  def prep_contract0(container: Any, pos: Int, d: Any): Prepobj = Prepobj.text(d.toString)
  def prep_incrementalcontract0(container: Any, pos: Int, d: Any): Prepobj = Prepobj.text(d.toString)

  /* ------------------------------------------------------------------ specifications */

  /**
   * A basic, enriched, generic or (generic) data specification as its specification file writes
   * it; other specifications as their name.
   */
  def prep_spec(container: Any, pos: Int, sp: kiv.spec.Spec): Prepobj = {
    import kiv.spec._
    // Specifications are printed as one block of text: each helper returns a string with its own
    // newlines, and the whole is wrapped by Prepobj.text.
    def names(l: List[Spec]) = l.map(_.specname).mkString(", ")
    def using(l: List[Spec]) = if (l.isEmpty) "" else "\n  using " + names(l)
    def ty(t: Type) = t.pp_basictype
    def argtys(t: Type) = t.typelist.map(ty).mkString(" × ")
    def part(kw: String, l: List[String]) = if (l.isEmpty) "" else "  " + kw + "\n" + l.map("    " + _ + ";\n").mkString
    // The dots mark where operands go. Priority 1 gives ". op", -1 gives "op .", and any other
    // nonzero priority p gives ". op . prio |p|", adding left when p is negative. Example: -9
    // gives ". op . prio 9 left".
    def mixfix(op: Op) = op.prioint match {
      case 0 => op.opsym.name
      case 1 => ". " + op.opsym.name
      case -1 => op.opsym.name + " ."
      case p => ". " + op.opsym.name + " . prio " + p.abs + (if (p < 0) " left" else "")
    }
    // Predicates, whose result is bool, show only their argument types joined by ×. Other
    // operations show their full type.
    def opdecl(op: Op) = mixfix(op) + " : " + (if (kiv.signature.GlobalSig.bool_type == op.typ.typ) argtys(op.typ) else op.typ.pp_type)
    // Only operations of function type are kept, and prdp selects either those with a bool result
    // (predicates) or the rest (functions).
    def ops(l: List[NumOp], prdp: Boolean) = l.collect { case op: Op if op.typ.funtypep && (kiv.signature.GlobalSig.bool_type == op.typ.typ) == prdp => opdecl(op) }
    def vars(l: List[Xov]) = l.map(x => x.xovsym.name + " : " + ty(x.typ))
    def theorems(kw: String, l: List[kiv.spec.Theorem]) = part(kw, l.map(th => th.theoremname + " : " + kiv.printer.Prettyprint.xpp(th.theoremseq)))
    def signature(csig: kiv.signature.Csignature, gens: List[Cgen], axioms: List[kiv.spec.Theorem], decls: List[Anydeclaration]) = {
      val cops = csig.opcommentlist.map(_._1)
      // Flexible variables get their own section; the rest are listed as plain variables.
      val (flexvars, vs) = csig.varcommentlist.map(_._1).partition(_.flexiblep)
      // A section with no entries is left out, because part returns nothing for an empty list.
      // This also applies to sorts, whose names form a single entry.
      part("sorts", List(csig.sortcommentlist.map(_._1.sortsym.name).mkString(", ")).filter(_ != "")) +
        part("constants", cops.filter(!_.typ.funtypep).map(op => op.opsym.name + " : " + ty(op.typ))) +
        part("functions", ops(cops, false)) + part("predicates", ops(cops, true)) +
        part("procedures", csig.proccommentlist.map(p => p._1.procsym.name + " " + kiv.printer.Prettyprint.xpp(p._1.proctype) +
          (if (p._1.determp) "" else " nondeterministic"))) +
        part("variables", vars(vs)) + part("flexible variables", vars(flexvars)) +
        part("partial functions", ops(csig.popcommentlist.map(_._1), false)) +
        part("partial predicates", ops(csig.popcommentlist.map(_._1), true)) +
        gens.map(g => "  induction " + g.gen.gensortlist.map(ty).mkString(", ") + (if (g.gen.freep) " freely" else "") +
          " generated by " + (g.gen.genconstlist ++ g.gen.genfctlist).map(_.opsym.name).mkString(", ") + ";\n").mkString +
        theorems("axioms", axioms) +
        part("declarations", decls.map(kiv.printer.Prettyprint.xpp))
    }
    // Each data sort prints as sort = c1(sel : type; ...) with prd | c2;, with selectors and the
    // constructor predicate only where present.
    def datasorts(s: Spec) = s.datasortdeflist.map(d => "  " + ty(d.polysort) + " = " + d.constructordeflist.map(c =>
      c.constructorop.opsym.name + (if (c.selectorlist.isEmpty) "" else c.selectorlist.map(sel =>
        sel.selectorfct.opsym.name + " : " + ty(sel.selectorfct.typ.typ)).mkString("(", "; ", ")")) +
        c.optconstructorprd.map(" with " + _._1.opsym.name).getOrElse("")).mkString(" | ") + ";\n").mkString +
      part("variables", vars(s.varcommentlist.map(_._1))) + part("size functions", s.sizefctcommentlist.map(c => opdecl(c._1))) +
      part("order predicates", s.lessprdcommentlist.map(c => opdecl(c._1)))
    // Each specification kind gets its own keywords around the same sections. Any other kind
    // prints as its toString.
    Prepobj.text(sp match {
      case s: BasicSpec3 => "specification\n" + signature(s.csignature, s.cgenlist, s.axiomlist, s.rawdecllist) + "end specification\n"
      // An enrichment without enriched specifications prints as a plain specification. This
      // guarded case must stay before the general EnrichedSpec4 case.
      case s: EnrichedSpec4 if s.speclist.isEmpty =>
        "specification\n" + signature(s.csignature, s.cgenlist, s.axiomlist, s.rawdecllist) + "end specification\n"
      case s: EnrichedSpec4 =>
        "enrich " + names(s.speclist) + " with\n" + signature(s.csignature, s.cgenlist, s.axiomlist, s.rawdecllist) + "end enrich\n"
      case s: GenSpec4 => "generic specification\n  parameter " + s.parameterspec.specname + using(s.usedspeclist) + "\n  target\n" +
        signature(s.csignature, s.cgenlist, s.axiomlist, s.rawdecllist) + "end generic specification\n"
      case s: BasicdataSpec4 => "data specification" + using(s.usedspeclist) + "\n" + datasorts(s) + "end data specification\n"
      case s: GendataSpec5 => "generic data specification\n  parameter " + s.parameterspec.specname + using(s.usedspeclist) + "\n" +
        datasorts(s) + "end generic data specification\n"
      case _ => sp.toString
    })
  }
}
