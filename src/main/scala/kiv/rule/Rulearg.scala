/*
 * Rule arguments form a family of kinds that callers tell apart by asking predicates, and they
 * must ask before reading any accessor, because here every predicate answers false and every
 * accessor throws. A concrete kind turns on one predicate and overrides the accessors it carries,
 * often as constructor vals. vars and latex_rest_infos decide what to read by testing these
 * predicates in a fixed order, and vars recurses into nested arguments. prep breaks any argument
 * into printable parts through its factors.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen
import kiv.spec.ApplyMorphismRulearg
import kiv.util.{KivType, Typeerror}

/**
 * The argument a rule is applied with (and that the history stores). Each kind answers its own
 * predicate with true; the accessors throw a Typeerror on the kinds that lack the field.
 */
abstract class Rulearg extends KivType with ApplyMorphismRulearg {
  /**
   * The message joins the runtime class's simple name and the accessor's name, so reading thefma
   * on a Termarg reports "Termarg.thefma undefined". The result type is Nothing, so this one
   * helper fits every accessor's declared type.
   */
  private def undef(f: String) = throw Typeerror(List(getClass.getSimpleName + "." + f + " undefined"))

  /**
   * These are parenthesised methods that all answer false here. A subclass reports its kind only
   * by overriding one of them to true.
   */
  def fmaposargp(): Boolean = false
  def fmaposlistargp(): Boolean = false
  def termargp(): Boolean = false
  def termlistargp(): Boolean = false
  def fmaargp(): Boolean = false
  def fmalistargp(): Boolean = false
  def varargp(): Boolean = false
  def varlistargp(): Boolean = false
  def vartermargp(): Boolean = false
  def rulearglistp(): Boolean = false
  def substlistargp(): Boolean = false
  def progargp(): Boolean = false
  def indhypargp(): Boolean = false
  def prooflemmaargp(): Boolean = false
  def fmaposargargp(): Boolean = false
  def fmafmaposargp(): Boolean = false
  def whileinvariantargp(): Boolean = false
  def whileinvariantextargp(): Boolean = false
  def termgenargp(): Boolean = false
  def varwithvarseqsargp(): Boolean = false
  def vargenwithvarseqsargp(): Boolean = false
  def seqsubstargp(): Boolean = false
  def exrargp(): Boolean = false
  def casedargp(): Boolean = false
  def nameargp(): Boolean = false
  def intsargp(): Boolean = false
  def intboolargp(): Boolean = false
  def vdinductionargp(): Boolean = false
  def inserteqargp(): Boolean = false
  def rgparcomplemmaargp(): Boolean = false
  def applylemmaargp(): Boolean = false
  def rewriteargp(): Boolean = false
  def acirewriteargp(): Boolean = false
  def ilvrglemmaargp(): Boolean = false
  def annotationruleargp(): Boolean = false
  def emptyargp(): Boolean = false
  /**
   * This predicate is derived, not overridden: it is true exactly when either of the two rewrite
   * kinds answers true.
   */
  def anyrewriteargp(): Boolean = rewriteargp() || acirewriteargp()

  /** The variables occurring in the terms and formulas of the argument. */
  def vars: List[Xov] = {
    // Only the first branch whose predicate holds picks the expressions, so a kind answering true
    // to two predicates is read by the earlier one. Substitutions contribute both their variables
    // and their terms. An exr argument contributes only when its quantifier input holds a term
    // list.
    val exprs: List[Expr] =
      if (termargp() || termgenargp()) List(theterm)
      else if (fmaargp() || fmafmaposargp()) List(thefma)
      else if (termlistargp()) thetermlist
      else if (fmalistargp()) thefmalist
      else if (varargp()) List(thevar)
      else if (varlistargp()) thevarlist
      else if (vartermargp()) List(vartermvar, vartermterm)
      else if (substlistargp() || seqsubstargp()) substlist.suvarlist ::: substlist.sutermlist
      else if (exrargp() && (exrquant.quanttermlistp() || exrquant.extquanttermlistp())) exrquant.thequanttermlist
      else Nil
    // Nested arguments recurse: a list takes the vars of each element, and the
    // fmapos-with-argument kind takes the vars of its inner argument. Everything is concatenated
    // and distinct removes repeats, keeping the first occurrence of each variable.
    val sub = if (rulearglistp()) therulearglist.flatMap(_.vars) else if (fmaposargargp()) therulearg.vars else Nil
    (exprs.flatMap(_.vars) ::: sub).distinct
  }

  /** A temporal logic rule's argument: the path in the formula and the argument of the rule. */
  def tlruleargp(): Boolean = rulearglistp() && therulearglist.length == 2 && therulearglist.head.intsargp()

  /** In patterns: whether the argument names a lemma to apply, and its name. */
  def patlemmaargp(): Boolean = applylemmaargp()
  /**
   * This reads applylemmaname, so it throws the Typeerror on any kind that is not an apply-lemma
   * argument; check patlemmaargp first.
   */
  def patthelemmaname: String = applylemmaname

  /**
   * The argument of a pattern, instantiated by the match of the pattern's formulas. A pattern's
   * argument holds positions, names and terms without meta variables, so it stays as it is.
   */
  def apply_patmatch(subst: kiv.mvmatch.Mv.MVMatch): Rulearg = this

  /** What the LaTeX output of a proof says about the argument after the rule name. */
  def latex_rest_infos(rule_name: String): String =
    // The checks run in this order: formula position, then apply-lemma, then either rewrite kind.
    // A position on the left prints as "on formula N of the antecedent ", where N is its number,
    // with a trailing space. Every other kind yields the empty string.
    if (fmaposargp())
      kiv.printer.Prettyprint.lformat("on formula ~A of the ~A ", thefmapos.thepos,
                                      if (thefmapos.theloc.leftlocp) "antecedent" else "succedent")
    else if (applylemmaargp()) kiv.printer.Prettyprint.lformat("with lemma ~A ", applylemmaname)
    else if (anyrewriteargp()) kiv.printer.Prettyprint.lformat("with lemma ~A ", rewritelemmaname)
    else ""

  /**
   * Each accessor declares the exact type of its field, so a case class can override it with a
   * constructor val of that type. Reading it on the wrong kind throws and never returns null.
   */
  def thefmapos: Fmapos = undef("thefmapos")
  def thefmaposlist: List[Fmapos] = undef("thefmaposlist")
  def theterm: Expr = undef("theterm")
  def thetermlist: List[Expr] = undef("thetermlist")
  def thefma: Expr = undef("thefma")
  def thefmalist: List[Expr] = undef("thefmalist")
  def thevar: Xov = undef("thevar")
  def thevarlist: List[Xov] = undef("thevarlist")
  def vartermvar: Xov = undef("vartermvar")
  def vartermterm: Expr = undef("vartermterm")
  def therulearglist: List[Rulearg] = undef("therulearglist")
  def substlist: Substlist = undef("substlist")
  def theprog: Prog = undef("theprog")
  def indhyptype: String = undef("indhyptype")
  def indhypprecond: Expr = undef("indhypprecond")
  def indhyppostcond: Expr = undef("indhyppostcond")
  def indvar: Expr = undef("indvar")
  def indhypsubst: Substlist = undef("indhypsubst")
  def indhyppath: List[Int] = undef("indhyppath")
  def thetreepath: List[Int] = undef("thetreepath")
  def therulearg: Rulearg = undef("therulearg")
  def whileboundopt: Option[Expr] = undef("whileboundopt")
  def whileexceptions: List[ExceptionSpecification] = undef("whileexceptions")
  def theassumefma: Expr = undef("theassumefma")
  def thegen: Gen = undef("thegen")
  def varwithvarseqsvar: Xov = undef("varwithvarseqsvar")
  def varwithvarseqsvarseqs: List[(Xov, Seq)] = undef("varwithvarseqsvarseqs")
  def theseq: Seq = undef("theseq")
  def exrpos: Fmapos = undef("exrpos")
  def exrquant: Quantinput = undef("exrquant")
  def casedpos: Fmapos = undef("casedpos")
  def casedints: List[Int] = undef("casedints")
  def thename: String = undef("thename")
  def theints: List[Int] = undef("theints")
  def intboolint: Int = undef("intboolint")
  def vdinductionsubst: Substlist = undef("vdinductionsubst")
  def vdinductionints: List[Int] = undef("vdinductionints")
  def inserteqfmapos: Fmapos = undef("inserteqfmapos")
  def inserteqrotatep: Boolean = undef("inserteqrotatep")
  def inserteqdropp: Boolean = undef("inserteqdropp")
  def inserteqpaths: List[List[Int]] = undef("inserteqpaths")
  def rgparcompleft: RgProgramAbstraction = undef("rgparcompleft")
  def rgparcompright: RgProgramAbstraction = undef("rgparcompright")
  def applylemmaoptspecinst: Option[(String, String)] = undef("applylemmaoptspecinst")
  def applylemmaname: String = undef("applylemmaname")
  def applylemmaseq: Seq = undef("applylemmaseq")
  def applylemmainst: Instlist = undef("applylemmainst")
  def applylemmaaddprecondp: Boolean = undef("applylemmaaddprecondp")
  def rewriteoptspecinst: Option[(String, String)] = undef("rewriteoptspecinst")
  def rewritelemmaname: String = undef("rewritelemmaname")
  def rewriteseq: Seq = undef("rewriteseq")
  def rewriteinst: Instlist = undef("rewriteinst")
  def rewriterotatep: Boolean = undef("rewriterotatep")
  def rewritepathsplus: (List[List[Int]], Boolean) = undef("rewritepathsplus")
  def aciinstlhs: Expr = undef("aciinstlhs")
  def acirestlhs: List[Expr] = undef("acirestlhs")
  def acisimprules: List[Csimprule] = undef("acisimprules")
  def optspecinst_l: Option[(String, String)] = undef("optspecinst_l")
  def lemmaname_l: String = undef("lemmaname_l")
  def lemmaseq_l: Seq = undef("lemmaseq_l")
  def inst_l: Instlist = undef("inst_l")
  def optspecinst_r: Option[(String, String)] = undef("optspecinst_r")
  def lemmaname_r: String = undef("lemmaname_r")
  def lemmaseq_r: Seq = undef("lemmaseq_r")
  def inst_r: Instlist = undef("inst_r")
  def rulename: String = undef("rulename")

  /**
   * A rule argument prints (e.g. in the proof tree) as its parts with the printer, the empty ones
   * left out: a formula position as its number, a substitution or an instantiation as its pairs x := t.
   */
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = {
    // pp prints one value as a single line through the printer.
    def pp(x: Any) = kiv.printer.Prettyprint.xpp_one_line(x, 0)
    // parts turns one value into a list of strings. Absent or empty values give no part, so they
    // leave no gaps or extra spaces in the joined output.
    def parts(x: Any): List[String] = x match {
      // Emptyarg, None, Nil and the null sequent are matched by value, and every Boolean flag is
      // dropped, so flags such as the rotate or drop flags never print.
      case Emptyarg | None | Nil | Seq.null_seq | _: Boolean => Nil
      case Some(y) => parts(y)
      case p: Fmapos => List(p.thepos.toString)
      // The substitution's variables and terms are zipped pairwise. For example, variables x, y
      // with terms 0, z give the single part "x := 0, y := z", and an empty variable list gives
      // nothing.
      case s: Substlist => if (s.suvarlist.isEmpty) Nil else List(s.suvarlist.zip(s.sutermlist).map(vt => pp(vt._1) + " := " + pp(vt._2)).mkString(", "))
      // An instantiation is converted to a substitution and printed by the same rule.
      case i: Instlist => parts(i.to_substlist)
      // A nested argument, including this one on the first call, is split into its factors, and
      // each factor goes through the same cases.
      case a: Rulearg => a.factors.flatMap(parts)
      // A list of arguments is flattened element by element. Any other list falls through to the
      // last case and prints as one part.
      case l: List[_] if l.forall(_.isInstanceOf[Rulearg]) => l.flatMap(parts)
      // Anything else, such as a term, formula, name or number, becomes one part.
      case y => List(pp(y))
    }
    // The parts are joined with single spaces and handed to the printer as one raw string at pos.
    pe.prep_rawstring(parts(this).mkString(" "), pos)
  }
}
