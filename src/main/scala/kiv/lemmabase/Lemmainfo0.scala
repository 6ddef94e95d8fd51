package kiv.lemmabase

import kiv.proof.{Proofinfo, Seq, Tree}
import kiv.simplifier.SeqWithFeatures
import kiv.spec.{SpecsFctLemmainfo, Theorem}
import kiv.util.KivType

/**
 * One entry of a lemma base. The proof tree and proof info are held in the bags only while they
 * are not saved (savetreep, saveinfosp). smtinfos holds what SMT solvers need besides the
 * formula; derivedfrom names the theorems or obligations an axiom was derived from.
 */
case class Lemmainfo0(lemmaname: String,
                      lemmagoal: Lemmagoal,
                      lemmatype: Lemmatype,
                      lemmacomment: String,
                      simpfeatures: List[String],
                      lemmahistory: List[(String, String)],
                      validity: List[Validstate],
                      usedlemmas: List[String],
                      maingoals: Int,
                      useractions: Int,
                      proofsteps: Int,
                      provedp: Boolean,
                      proofexistsp: Boolean,
                      proofstoredp: Boolean,
                      lemmaproofbag: Option[Tree],
                      savetreep: Boolean,
                      lemmaproofinfobag: Option[Proofinfo],
                      saveinfosp: Boolean,
                      smtinfos: Option[kiv.smt.SMTInfo] = None,
                      derivedfrom: List[String] = Nil) extends KivType with SpecsFctLemmainfo {

  /** The sequent of the lemma; fails for goals that are no sequents. */
  def thelemma: Seq = lemmagoal.goalseq

  def thelemmawithglobalsimpfeatures: SeqWithFeatures =
    SeqWithFeatures(thelemma, simpfeatures.filter(SeqWithFeatures.globalsimpfeatures.contains(_)))
  def thelemmawithlocalsimpfeatures: SeqWithFeatures =
    SeqWithFeatures(thelemma, simpfeatures.filter(SeqWithFeatures.localsimpfeatures.contains(_)))

  def is_axiom: Boolean = lemmatype.axiomlemmap
  def is_userlemma: Boolean = lemmatype.userlemmap
  def mustbeprovedp: Boolean = lemmatype.obligationlemmap
  /** Lemmas copied from an older base on reload carry the prefix "copied-". */
  def is_copied_lemma: Boolean = lemmaname.startsWith("copied-")

  def strongvalidp: Boolean = validity.isEmpty
  /** Weakly valid: at most the lemmas used by the proof changed. */
  def weakvalidp: Boolean = validity.forall(_.usedchangedp)
  def is_siginvalid: Boolean = validity.contains(Siginvalid)
  def partiallyprovedp: Boolean = (proofexistsp || proofstoredp) && !provedp
  /** Axioms and proof obligations are never deleted; any other lemma may be, proved or not. */
  def deletable_linfop: Boolean = !is_axiom && !mustbeprovedp

  def convert_linfo_from_axiom_to_theorem: Lemmainfo0 =
    if (is_axiom) copy(lemmatype = Userlemma, provedp = false) else this

  def linfo_To_theorem: Theorem = Theorem(lemmaname, thelemma, simpfeatures, lemmacomment)

  /** The goal turned into a goal that states nothing, for a lemma whose goal does not fit the signature. */
  def goal_To_nogoal: Lemmagoal = Nogoal
  def openp: Boolean = !proofexistsp && !proofstoredp && !is_axiom
  def linfo_has_feature(feature: String): Boolean = simpfeatures.contains(feature)
  def add_feature_linfo(feature: String): Lemmainfo0 =
    if (simpfeatures.contains(feature)) this else copy(simpfeatures = simpfeatures :+ feature)
  def delete_feature_linfo(feature: String): Lemmainfo0 = copy(simpfeatures = simpfeatures.filterNot(_ == feature))
  /** The lemma with its proof marked as to be checked again (as after a change of its sequent). */
  def mk_invalid: Lemmainfo0 = if (validity.contains(Seqchanged)) this else copy(validity = Seqchanged :: validity)

  /** The patterns for SMT solvers given with the lemma. */
  def pattern: List[kiv.expr.Expr] = smtinfos.map(_.pattern).getOrElse(Nil)
  def nopattern: List[kiv.expr.Expr] = smtinfos.map(_.nopattern).getOrElse(Nil)

  /** The lemma with f applied to each formula of its sequent and to its SMT patterns. */
  def applySeqandSMTInfo(f: kiv.expr.Expr => kiv.expr.Expr): Lemmainfo0 =
    copy(lemmagoal = if (lemmagoal.seqgoalp) Seqgoal(Seq(thelemma.ant.map(f), thelemma.suc.map(f))) else lemmagoal,
         smtinfos = smtinfos.map(i => i.copy(pattern = i.pattern.map(f), nopattern = i.nopattern.map(f))))

  /** The history of the lemma, one line per entry. */
  def histinfo: String = lemmahistory.map { case (what, when) => what + " " + when }.mkString("\n")

  /**
   * A warning if an axiom looks mistyped; fails if there is nothing to warn about. An axiom that is
   * an equation or equivalence (under preconditions: the antecedent and the premises of
   * implications) looks mistyped if a variable of its right side
   * occurs neither on its left side nor in the preconditions: e.g. f(x) = g(y) gives the warning
   * for y.
   */
  def check_linfo_for_possible_typos: String = {
    if (!lemmagoal.seqgoalp) kiv.util.Basicfuns.fail
    // the premises of implications count as preconditions
    def body(fma: kiv.expr.Expr, pres: List[kiv.expr.Expr]): (kiv.expr.Expr, List[kiv.expr.Expr]) =
      if (fma.impp) body(fma.fma2, fma.fma1 :: pres) else (fma, pres)
    thelemma.suc.map(body(_, thelemma.ant)) match {
      case List((fma, pres)) if fma.eqp || fma.equivp =>
        val (lhs, rhs) = if (fma.eqp) (fma.term1, fma.term2) else (fma.fma1, fma.fma2)
        val known = pres.flatMap(_.free) ::: lhs.free
        val onlyright = rhs.free.filterNot(known.contains).distinct
        if (onlyright.isEmpty) kiv.util.Basicfuns.fail
        kiv.printer.Prettyprint.xformat("~A: ~{~A~^, ~} of the right side occurs nowhere else", lemmaname, onlyright)
      case _ => kiv.util.Basicfuns.fail
    }
  }
  /** The lemma as XML for the HTML pages: name, kind, validity, goal and comment (and features when longp). */
  def xml_linfo(longp: Boolean): String = {
    def esc(str: String) = str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val state = if (is_axiom) "axiom" else if (provedp) "proved" else if (partiallyprovedp) "partial" else "open"
    "<LEMMA name=\"" + esc(lemmaname) + "\" type=\"" + esc(lemmatype.pp_lemmatype) + "\" state=\"" + state +
      "\" valid=\"" + strongvalidp + "\">" +
      "<GOAL>" + esc(kiv.printer.Prettyprint.xpp(lemmagoal)) + "</GOAL>" +
      (if (lemmacomment.nonEmpty) "<COMMENT>" + esc(lemmacomment) + "</COMMENT>" else "") +
      (if (longp) simpfeatures.map(f => "<FEATURE>" + esc(f) + "</FEATURE>").mkString else "") +
      "</LEMMA>"
  }
  /** The state of the lemma in words. */
  private def latex_state: String =
    if (is_axiom) "axiom" else if (provedp) "proved" else if (partiallyprovedp) "partially proved" else "not proved"

  /**
   * Appends the lemma in LaTeX to the file: its name (labelled lemma-NAME, as the index of
   * LatexPrint.latex_lemmaindex refers to it), kind and state, sequent and comment, the lemmas of
   * lemmas that its proof uses, the units that lock it (locks), and its proof steps.
   */
  def latex_one_lemma[A, B](lemmas: List[Lemmainfo0], locks: A, is_spec: B, filename: String): Unit = {
    import kiv.latex.LatexSym.latex
    import kiv.printer.Prettyprint.lformat
    val used = usedlemmas.filter(n => lemmas.exists(_.lemmaname == n))
    val lockedby = locks match {
      case l: List[_] => l.collect { case (`lemmaname`, units: List[_]) => units }.flatten.collect {
        case us: List[_] => kiv.latex.LatexPrint.latex_unitnames(us.collect { case u: kiv.project.Unitname => u }) }
      case _ => Nil
    }
    val text = lformat("\\subsection*{~A}\\label{lemma-~A}~%~A~A~A\\\\~2%~A~2%~A~A~A~A",
      latex(lemmaname), lemmaname, latex(lemmatype.pp_lemmatype), if (is_axiom) "" else ", " + latex_state, if (strongvalidp) "" else ", invalid",
      if (lemmagoal.seqgoalp) thelemma.latex_seq(false) else latex(kiv.printer.Prettyprint.xpp(lemmagoal)),
      if (lemmacomment == "") "" else lformat("{\\em ~A}\\\\~%", latex(lemmacomment)),
      if (used.isEmpty) "" else lformat("Used lemmas: ~{~A~^, ~}\\\\~%", used.map(latex)),
      if (lockedby.isEmpty) "" else lformat("Locked by: ~{~A~^; ~}\\\\~%", lockedby),
      if (proofexistsp || proofstoredp) lformat("Proof: ~A steps, ~A interactions\\\\~%", proofsteps, useractions) else "")
    kiv.gui.file.write_til_ok(text, filename)
  }

  /** Appends the lemma in LaTeX to the file in one line: its name and sequent. */
  def latex_one_lemma_veryshort[A, B](lemmas: List[Lemmainfo0], locks: A, is_spec: B, filename: String): Unit =
    kiv.gui.file.write_til_ok(kiv.printer.Prettyprint.lformat("{\\bf ~A} (~A): ~A~2%", kiv.latex.LatexSym.latex(lemmaname),
      latex_state, if (lemmagoal.seqgoalp) thelemma.latex_seq(false) else kiv.latex.LatexSym.latex(kiv.printer.Prettyprint.xpp(lemmagoal))),
      filename)

  /**
   * The name of the lemma and the counts of its proof held in the bags (see Statistic.count_all_fun):
   * the steps of each heuristic and of each rule, the applications of each lemma and the uses of
   * each pattern; all empty without a proof in the bags.
   */
  def count_all_linfo: (String, List[(String, Int)], List[(String, Int)], List[(String, Int)], List[(kiv.heuristic.PatternEntry, Int)]) = {
    val (heus, rules, patterns) = lemmaproofbag.map(tree => kiv.util.Statistic.count_all_fun(tree, (Nil, Nil, Nil), this)).getOrElse((Nil, Nil, Nil))
    (lemmaname, heus, rules, lemmaproofinfobag.map(i => kiv.proof.GoalinfoList.toGoalinfoList(i.proofgoalinfos).lemmacount).getOrElse(Nil), patterns)
  }

  /** The lemma reduced propositionally (LemmaVariants.reduce_seq), if that changes it. */
  def variantsReduce: List[Theorem] = {
    val red = LemmaVariants.reduce_seq(thelemma)
    if (red == thelemma) Nil else List(Theorem(lemmaname + "-red", red, Nil, "reduced " + lemmaname))
  }
  /** The clauses of the lemma (LemmaVariants.cnf_seqs), if it has others than itself. */
  def variantsCNF: List[Theorem] = LemmaVariants.cnf_seqs(thelemma) match {
    case List(clause) if clause == thelemma => Nil
    case clauses => clauses.zipWithIndex.map { case (clause, i) =>
      Theorem(lemmaname + "-cnf-" + (i + 1), clause, Nil, "clause " + (i + 1) + " of " + lemmaname) }
  }
  /** The critical pairs of the lemma with each partner, both rewrite rules (LemmaVariants.critical_pairs). */
  def variantsCritPairs(partners: List[Lemmainfo0]): List[Theorem] =
    partners.filter(_.lemmagoal.seqgoalp).flatMap(p =>
      LemmaVariants.critical_pairs(thelemma, p.thelemma) ::: LemmaVariants.critical_pairs(p.thelemma, thelemma))
      .distinct.zipWithIndex.map { case (cp, i) =>
        Theorem(lemmaname + "-cp-" + (i + 1), cp, Nil, "critical pair of " + lemmaname) }

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_rawstring(lemmaname, pos)
}
