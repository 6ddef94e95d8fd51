package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.expr.ExprConstrs.mkall
import kiv.expr.Exprfuns.mkimp
import kiv.expr.FormulaFct.{get_good_indterms, mk_conjunction, mk_disjunction, wftypep}
import kiv.instantiation.Substlist
import kiv.kivstate.{Devinfo, Indhypinfo}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.proof.{Extrafmas, Fmainfo, Goalinfo, Seq, Text, Tree, TreeConstrs}
import kiv.signature.DefNewSig
import kiv.simplifier.Csimplesspred
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

/**
 * Induction over a well-founded order and applying the induction hypothesis.
 *
 * induction on a term t (whose sort has a well-founded less predicate <, or a tuple of such
 * sorts, ordered lexicographically) turns the goal Gamma |- Delta with free variables x into
 * Gamma, IND-HYP |- Delta, where the induction hypothesis
 * IND-HYP = all y. t(y) < t(x) -> (/\ Gamma(y) -> \/ Delta(y)) (y new) stands last in the
 * antecedent and is recorded in the goalinfo. apply induction instantiates it with a
 * substitution s for y: the goal Gamma |- Delta gives the premises Gamma |- t(s) < t(x), Delta;
 * Gamma |- /\ Gamma(s), Delta; and \/ Delta(s), Gamma |- Delta (the second left out when Gamma is
 * empty, the third when Delta is).
 */
object InductionRule {

  /* ---- induction ---- */

  private[rule] def lesspreds(devinfo: Devinfo) =
    devinfo.devinfobase.get_lprds_from_base ::: devinfo.devinfosysinfo.sysdatas.speclemmabases.lprds_of_specbases

  private[rule] def prd_sorts(devinfo: Devinfo) = lesspreds(devinfo).map(_.argtypes.head)

  /**
   * The goal has no induction hypothesis yet, no VD induction hypothesis and no hypothesis variable
   * of a VD induction step above it (the hypothesis would generalize it), and some sort has a
   * well-founded order.
   */
  def induction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (goalinfo.indhypp || seq.get_vdindhyps(goalinfo).nonEmpty || VDInduction.has_hypvars_above(seq, goalinfo, devinfo)) Notestres
    else orl(if (prd_sorts(devinfo).nonEmpty) Oktestres else Notestres, Notestres)

  /** The argument is the induction term (a term of a sort with a well-founded order). */
  def induction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) induction_test(seq, goalinfo, devinfo)
    else if (!arg.termargp() || !induction_test(seq, goalinfo, devinfo).oktestresp) Notestres
    else orl(if (arg.theterm.termp && wftypep(arg.theterm.typ, prd_sorts(devinfo))) Oktestres else Notestres, Notestres)

  /** Asks for the induction term, offering the variables and size terms of well-founded sorts. */
  def induction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    induction_rule_arg(seq, goalinfo, testres, devinfo, Termarg(read_indterm(seq, devinfo, "Induction", "I N D U C T I O N")))

  /** The term for well-founded induction that the user chooses, the window titled title and headed by head. */
  private[rule] def read_indterm(seq: Seq, devinfo: Devinfo, title: String, head: String): Expr = {
    val unitinfo = devinfo.get_unitinfo
    val sysinfo = unitinfo.unitinfosysinfo
    val sorts = prd_sorts(devinfo)
    val sizefcts = devinfo.devinfobase.get_sizefcts ::: sysinfo.sysdatas.speclemmabases.sizefcts_of_specs
    val cands = get_good_indterms(seq.free, sorts, sizefcts)
    val lbl = "\n                " + head + "\n\nEnter the term for well-founded induction.\nA wellfounded predicate for the sort of the term must exist."
    WhileRules.read_bound_plus(seq.free, title, lbl, cands.map(c => (kiv.printer.Prettyprint.xformat("~A", c), c)),
                               sorts, sysinfo, unitinfo.unitinfocursig)
  }

  /**
   * The induction hypothesis all y. t(y) < t(x) -> (/\ Gamma(y) -> \/ Delta(y)) of the goal
   * Gamma |- Delta for the term t (x: the static free variables of the goal, y new), with the less
   * predicates it uses.
   */
  private[rule] def induction_hypothesis(seq: Seq, t: Expr, lprds: List[kiv.expr.Op]): (Expr, List[kiv.expr.Op]) = {
    val xs = seq.free.filterNot(_.flexiblep)
    if (!t.free.exists(xs.contains)) throw Typeerror(List("The induction term has no free variable of the goal"))
    val ys = DefNewSig.new_xov_list(xs, seq.vars ::: t.vars, seq.allvars ::: t.allvars, true)
    def ren(e: Expr): Expr = e.replace(xs, ys, true)
    val (less, used) = WhileRules.mkwflesspred(lprds, ren(t), t)
    (mkall(ys, mkimp(less, mkimp(mk_conjunction(seq.ant.map(ren)), mk_disjunction(seq.suc.map(ren))))), used)
  }

  def induction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return induction_rule(seq, goalinfo, testres, devinfo)
    if (!arg.termargp()) throw Typeerror(List("induction needs the induction term"))
    if (goalinfo.indhypp) throw Typeerror(List("The goal has an induction hypothesis already"))
    if (seq.get_vdindhyps(goalinfo).nonEmpty || VDInduction.has_hypvars_above(seq, goalinfo, devinfo))
      throw Typeerror(List("The goal has a VD induction hypothesis"))
    val t = arg.theterm
    val (ih, used) = induction_hypothesis(seq, t, lesspreds(devinfo))
    val prem = Seq(seq.ant :+ ih, seq.suc)
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("induction"))
    val fitted = RuleGenerator.fit_prems(List(seq), goalinfo).head
    val info = fitted.setAntfmainfos(fitted.antfmainfos :+ Fmainfo.default_fmainfo(true))
                     .setIndhypinfos(List(Indhypinfo(ih))).setFromrule(1)
    Ruleresult("induction", tree, Refineredtype, Termarg(t), Newinfosrestarg(List(info)),
               Extrasimplifierresult(used.map(Csimplesspred(_)), List(Extrafmas(List(kiv.expr.Exprfuns.mkeq(t, t))))))
  }

  /* ---- apply induction ---- */

  /** The induction hypothesis of the goal: the last antecedent formula. */
  private def indhyp(seq: Seq, goalinfo: Goalinfo): Option[Expr] =
    if (!goalinfo.indhypp || seq.ant.isEmpty) None
    else Some(seq.ant.last).filter(ih => ih.allp && ih.fma.impp && ih.fma.fma2.impp)

  def apply_induction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (indhyp(seq, goalinfo).isDefined) Oktestres else Notestres

  def apply_induction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) apply_induction_test(seq, goalinfo, devinfo)
    else if (!arg.indhypargp()) Notestres
    else indhyp(seq, goalinfo) match {
      case Some(ih) if arg.indhypsubst.suvarlist.forall(ih.vl.contains) &&
                       arg.indhypsubst.suvarlist.zip(arg.indhypsubst.sutermlist).forall { case (x, e) => x.typ == e.typ } => Oktestres
      case _ => Notestres
    }

  /** Asks for the instance of the induction hypothesis (instances matching the goal are offered). */
  def apply_induction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val ih = indhyp(seq, goalinfo).getOrElse(throw Typeerror(List("The goal has no induction hypothesis")))
    val found = orl(Quants.match_quant_inst_both(seq, seq.ant.length, ih, ih.vl, devinfo, Nil, false)._1, Nil)
    val (inst, _) = RuleIO.get_quantinst_input(ih, devinfo, ih.vl, found, Nil, seq.vars, false, devinfo.get_unitinfo.unitinfocursig, false)
    val subst = Substlist(ih.vl, ih.vl.map(v => inst.subst.getOrElse(v, v)))
    apply_induction_rule_arg(seq, goalinfo, testres, devinfo,
                             Indhyparg("induction", ih.fma.fma2.fma1, ih.fma.fma2.fma2, indterm(ih), subst, Nil))
  }

  /** The induction term of the hypothesis (the right side of its order formula, if it is one comparison). */
  private def indterm(ih: Expr): Expr = {
    val less = ih.fma.fma1
    if (less.app && less.termlist.length == 2) less.termlist(1) else less
  }

  def apply_induction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return apply_induction_rule(seq, goalinfo, testres, devinfo)
    if (!arg.indhypargp()) throw Typeerror(List("apply induction needs the instance of the induction hypothesis"))
    val ih = indhyp(seq, goalinfo).getOrElse(throw Typeerror(List("The goal has no induction hypothesis")))
    val subst = arg.indhypsubst
    val inst = ih.fma.subst(ih.vl, ih.vl.map(v => { val i = subst.suvarlist.indexOf(v); if (i < 0) v else subst.sutermlist(i) }), false, false)
    val (less, pre, post) = (inst.fma1, inst.fma2.fma1, inst.fma2.fma2)
    val prems = Seq(seq.ant, less :: seq.suc) ::
      (if (pre.truep) Nil else List(Seq(seq.ant, pre :: seq.suc))) :::
      (if (post.falsep) Nil else List(Seq(post :: seq.ant, seq.suc)))
    val tree = TreeConstrs.mkvtree(seq, prems, Text("apply induction"))
    val infos = RuleGenerator.fit_prems(prems, goalinfo).zipWithIndex.map { case (gi, i) => gi.setFromrule(i + 1).setAppliedindhypp(true) }
    Ruleresult("apply induction", tree, Refineredtype,
               Indhyparg("induction", ih.fma.fma2.fma1, ih.fma.fma2.fma2, indterm(ih), Substlist(ih.vl, ih.vl.map(v => { val i = subst.suvarlist.indexOf(v); if (i < 0) v else subst.sutermlist(i) })), arg.indhyppath),
               Newinfosrestarg(infos), testres)
  }
}
