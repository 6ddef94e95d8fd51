package kiv.rule

import kiv.expr.Expr
import kiv.expr.Exprfuns.{mkcon, mkneg}
import kiv.expr.FormulaFct.{mk_conjunction, mk_disjunction}
import kiv.gui.{Edit, OutputFunctions}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.proof.{Fmainfo0, Goalinfo, Seq, Text, TreeConstrs}
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

/**
 * Propositional structure rules: weakening (dropping formulas), cut, case distinction,
 * propositional simplification, and applying axioms of the lemma base or of specifications.
 */
object Proprules {

  private def valid_pos(seq: Seq, fpos: Fmapos): Boolean =
    fpos.thepos >= 1 && fpos.thepos <= (if (fpos.theloc.leftlocp) seq.ant.length else seq.suc.length)

  /* ---- weakening ---- */

  def weakening_formulas_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.ant.nonEmpty || seq.suc.nonEmpty) Oktestres else Notestres

  def weakening_formulas_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.fmaposlistargp() && arg.thefmaposlist.nonEmpty && arg.thefmaposlist.forall(valid_pos(seq, _))) Oktestres
    else if (arg.fmaposargp() && valid_pos(seq, arg.thefmapos)) Oktestres
    else Notestres

  /** All positions of the sequent, antecedent first. */
  private def all_fposes(seq: Seq): List[Fmapos] =
    seq.ant.indices.map(i => Fmapos(Leftloc, i + 1)).toList ::: seq.suc.indices.map(i => Fmapos(Rightloc, i + 1)).toList

  /** Asks which formulas to drop. */
  def weakening_formulas_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val fposes = all_fposes(seq)
    val names = fposes.map(p => Prettyprint.lformat("~A ~A: ~A", if (p.theloc.leftlocp) "left" else "right", p.thepos,
                                                    Prettyprint.xpp(seq.select_fpos(p))))
    val (chosen, _) = OutputFunctions.print_multichoice_list("Select the formulas to drop", names)
    if (chosen.isEmpty) throw Typeerror(List("No formula selected for weakening"))
    weakening_formulas_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(chosen.map(i => fposes(i - 1))))
  }

  /** The goal without the formulas at the positions; their formula infos are dropped too. */
  def weakening_formulas_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fposes = if (arg.fmaposargp()) List(arg.thefmapos) else arg.thefmaposlist
    if (!fposes.forall(valid_pos(seq, _))) throw Typeerror(List("Illegal formula position for weakening"))
    def keep[A](xs: List[A], leftp: Boolean): List[A] =
      xs.zipWithIndex.filterNot { case (_, i) => fposes.exists(p => p.theloc.leftlocp == leftp && p.thepos == i + 1) }.map(_._1)
    val prem = Seq(keep(seq.ant, true), keep(seq.suc, false))
    val info = if (goalinfo.antfmainfos.length == seq.ant.length && goalinfo.sucfmainfos.length == seq.suc.length)
                 goalinfo.setAntfmainfos(keep(goalinfo.antfmainfos, true)).setSucfmainfos(keep(goalinfo.sucfmainfos, false))
               else RuleGenerator.fit_prems(List(prem), goalinfo).head
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("weakening"))
    Ruleresult("weakening", tree, Refineredtype, Fmaposlistarg(fposes), Newinfosrestarg(List(info.setFromrule(1))), testres)
  }

  /* ---- cut ---- */

  def cut_formula_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Oktestres

  def cut_formula_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.fmaargp() && arg.thefma.fmap) Oktestres else Notestres

  /** Asks for the formula to cut. */
  def cut_formula_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val unitinfo = devinfo.get_unitinfo
    val phi = Edit.read_fma_plus("Cut formula", "Enter the formula to cut.", unitinfo.unitinfosysinfo, seq.vars,
                                 unitinfo.unitinfocursig, true, false)
    cut_formula_rule_arg(seq, goalinfo, testres, devinfo, Fmaarg(phi))
  }

  /** Cut with the formula: it is to be shown (first premise) and may be assumed (second premise). */
  def cut_formula_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val phi = arg.thefma
    val prems = List(Seq(seq.ant, phi :: seq.suc), Seq(phi :: seq.ant, seq.suc))
    val tree = TreeConstrs.mkvtree(seq, prems, Text("cut formula"))
    Ruleresult("cut formula", tree, Refineredtype, Fmaarg(phi), Emptyrestarg, testres)
  }

  /* ---- case distinction ---- */

  /**
   * The parts in the positions ints (all if ints is empty, counted from 1) each make a case of
   * their own (by one); the others together make one last case (by rest).
   */
  private def group(parts: List[Expr], ints: List[Int], one: Expr => Expr, rest: List[Expr] => Expr): List[Expr] = {
    val (own, others) = parts.zipWithIndex.partition { case (_, i) => ints.isEmpty || ints.contains(i + 1) }
    own.map(p => one(p._1)) ::: (if (others.isEmpty) Nil else List(rest(others.map(_._1))))
  }

  /**
   * The cases of a case distinction on the formula phi on the given side: formulas whose
   * disjunction is equivalent to phi (in the antecedent) or to not phi (in the succedent). Each
   * case is assumed in a premise of its own. Nil if phi does not split.
   */
  private def cases_of(leftp: Boolean, phi: Expr, ints: List[Int]): List[Expr] = {
    val negp = phi.negp
    val psi = if (negp) phi.fma else phi
    // a case distinction on phi in the antecedent is one on not phi in the succedent
    val posp = leftp != negp
    if (posp && psi.disp) group(psi.split_disjunction, ints, x => x, mk_disjunction)
    else if (!posp && psi.conp) group(psi.split_conjunction, ints, mkneg, xs => mkneg(mk_conjunction(xs)))
    else if (posp && psi.impp) List(mkneg(psi.fma1), psi.fma2)
    else if (posp && psi.equivp) List(mkcon(mkneg(psi.fma1), mkneg(psi.fma2)), mkcon(psi.fma1, psi.fma2))
    else if (!posp && psi.equivp) List(mkcon(psi.fma1, mkneg(psi.fma2)), mkcon(psi.fma2, mkneg(psi.fma1)))
    else if (psi.itep && psi.fmap) {
      val (c, t, e) = psi.split_ite_h
      if (posp) List(mkcon(c, t), mkcon(mkneg(c), e)) else List(mkcon(c, mkneg(t)), mkcon(mkneg(c), mkneg(e)))
    }
    else Nil
  }

  private def splitsp(leftp: Boolean, phi: Expr): Boolean = cases_of(leftp, phi, Nil).length >= 2

  /** The rest of the sequent with the case assumed: its negated conjuncts go to the succedent. */
  private def assume_case(rest: Seq, c: Expr): Seq = {
    val parts = c.split_conjunction
    Seq(parts.filterNot(_.negp) ::: rest.ant, parts.filter(_.negp).map(_.fma) ::: rest.suc)
  }

  private def first_split_pos(seq: Seq): Option[Fmapos] = {
    val a = seq.ant.indexWhere(splitsp(true, _))
    if (a >= 0) Some(Fmapos(Leftloc, a + 1))
    else { val s = seq.suc.indexWhere(splitsp(false, _)); if (s >= 0) Some(Fmapos(Rightloc, s + 1)) else None }
  }

  def case_distinction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (first_split_pos(seq).nonEmpty) Oktestres else Notestres

  def case_distinction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    first_split_pos(seq) match {
      case Some(fpos) => case_distinction_rule_arg(seq, goalinfo, testres, devinfo, Casedarg(fpos, Nil))
      case None => throw Typeerror(List("Rule case distinction is not applicable"))
    }

  def case_distinction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) case_distinction_test(seq, goalinfo, devinfo)
    else {
      val fpos = if (arg.casedargp()) arg.casedpos else if (arg.fmaposargp()) arg.thefmapos else null
      if (fpos != null && valid_pos(seq, fpos) &&
          cases_of(fpos.theloc.leftlocp, seq.select_fpos(fpos), if (arg.casedargp()) arg.casedints else Nil).length >= 2)
        Oktestres
      else Notestres
    }

  /** One premise per case of the formula at the position, the formula itself removed. */
  def case_distinction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return case_distinction_rule(seq, goalinfo, testres, devinfo)
    val (fpos, ints) =
      if (arg.casedargp()) (arg.casedpos, arg.casedints)
      else if (arg.fmaposargp()) (arg.thefmapos, Nil)
      else throw Typeerror(List("Rule case distinction needs a formula position"))
    val phi = seq.select_fpos(fpos)
    val cases = cases_of(fpos.theloc.leftlocp, phi, ints)
    if (cases.length < 2) throw Typeerror(List("Rule case distinction is not applicable to the formula at position " + fpos.thepos))
    val rest = seq.remove_fpos(fpos)
    val tree = TreeConstrs.mkvtree(seq, cases.map(assume_case(rest, _)), Text("case distinction"))
    Ruleresult("case distinction", tree, Refineredtype, Casedarg(fpos, ints), Fmaposrestarg(fpos), testres)
  }

  /* ---- propositional simplification ---- */

  /**
   * One step of the propositional rules that do not split the goal (negation, true and false,
   * conjunction left, disjunction and implication right): the formulas phi on its side gives on
   * either side, or None if no such rule applies.
   */
  private def prop_step(leftp: Boolean, phi: Expr): Option[(List[Expr], List[Expr])] =
    if (phi.negp) Some(if (leftp) (Nil, List(phi.fma)) else (List(phi.fma), Nil))
    else if (leftp && phi.conp) Some((List(phi.fma1, phi.fma2), Nil))
    else if (leftp && phi.truep) Some((Nil, Nil))
    else if (!leftp && phi.disp) Some((Nil, List(phi.fma1, phi.fma2)))
    else if (!leftp && phi.impp) Some((List(phi.fma1), List(phi.fma2)))
    else if (!leftp && phi.falsep) Some((Nil, Nil))
    else None

  /** The formulas the steps give when applied as long as they apply. */
  private def prop_steps(leftp: Boolean, phi: Expr): (List[Expr], List[Expr]) =
    prop_step(leftp, phi) match {
      case None => if (leftp) (List(phi), Nil) else (Nil, List(phi))
      case Some((as, ss)) =>
        val rs = as.map(prop_steps(true, _)) ::: ss.map(prop_steps(false, _))
        (rs.flatMap(_._1), rs.flatMap(_._2))
    }

  private def simplifiablep(fpos: Fmapos, seq: Seq): Boolean = prop_step(fpos.theloc.leftlocp, seq.select_fpos(fpos)).nonEmpty

  def prop_simplification_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (all_fposes(seq).exists(simplifiablep(_, seq))) Oktestres else Notestres

  def prop_simpl_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    prop_simpl_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  def prop_simpl_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) prop_simplification_test(seq, goalinfo, devinfo)
    else if (arg.fmaposargp() && valid_pos(seq, arg.thefmapos) && simplifiablep(arg.thefmapos, seq)) Oktestres
    else Notestres

  /**
   * Applies the non-splitting propositional rules to the formula at the argument's position (to
   * all formulas with an empty argument) as long as they apply; the new formulas come first on
   * their sides. A result that is an axiom (a formula on both sides, false left, true right) is
   * closed.
   */
  def prop_simpl_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fposes = if (arg.emptyargp) all_fposes(seq).filter(simplifiablep(_, seq))
                 else if (arg.fmaposargp() && valid_pos(seq, arg.thefmapos)) List(arg.thefmapos).filter(simplifiablep(_, seq))
                 else Nil
    if (fposes.isEmpty) throw Typeerror(List("Rule prop simplification is not applicable"))
    val news = fposes.map(p => prop_steps(p.theloc.leftlocp, seq.select_fpos(p)))
    def kept(xs: List[Expr], leftp: Boolean): List[Expr] =
      xs.zipWithIndex.filterNot { case (_, i) => fposes.exists(p => p.theloc.leftlocp == leftp && p.thepos == i + 1) }.map(_._1)
    val prem = Seq((news.flatMap(_._1) ::: kept(seq.ant, true)).distinct, (news.flatMap(_._2) ::: kept(seq.suc, false)).distinct)
    val closedp = prem.ant.exists(_.falsep) || prem.suc.exists(_.truep) || prem.ant.exists(prem.suc.contains)
    val tree = TreeConstrs.mkvtree(seq, if (closedp) Nil else List(prem), Text("prop simplification"))
    Ruleresult("prop simplification", tree, Refineredtype, arg, Fmaposlistrestarg(fposes), testres)
  }

  /* ---- axioms of the lemma base and of the specification ---- */

  /** Whether the goal contains the formulas of the axiom (it follows by weakening). */
  private def containsp(seq: Seq, ax: Seq): Boolean = ax.ant.forall(seq.ant.contains) && ax.suc.forall(seq.suc.contains)

  private def base_axioms(devinfo: Devinfo) = orl(devinfo.devinfobase.theseqlemmas.filter(_.is_axiom), Nil)

  def apply_axiom_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (base_axioms(devinfo).exists(li => containsp(seq, li.thelemma))) Oktestres else Notestres

  def apply_axiom_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    base_axioms(devinfo).find(li => containsp(seq, li.thelemma)) match {
      case Some(li) => apply_axiom_rule_arg(seq, goalinfo, testres, devinfo, Namearg(li.lemmaname))
      case None => throw Typeerror(List("No axiom of the lemma base fits the goal"))
    }

  def apply_axiom_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) apply_axiom_test(seq, goalinfo, devinfo)
    else if (arg.nameargp() && base_axioms(devinfo).exists(li => li.lemmaname == arg.thename && containsp(seq, li.thelemma))) Oktestres
    else Notestres

  /** The goal is the axiom weakened: its only premise is the axiom, closed as a lemma of the base. */
  def apply_axiom_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return apply_axiom_rule(seq, goalinfo, testres, devinfo)
    val li = base_axioms(devinfo).find(li => arg.nameargp() && li.lemmaname == arg.thename)
               .getOrElse(throw Typeerror(List("apply axiom needs the name of an axiom")))
    if (!containsp(seq, li.thelemma)) throw Typeerror(List("The axiom " + li.lemmaname + " does not fit the goal"))
    val tree = TreeConstrs.mkvtree(seq, List(li.thelemma), Text("apply axiom"))
    Ruleresult("apply axiom", tree, Refineredtype, arg, Newinfosrestarg(List(Goalinfo.lemma_goalinfo(li.lemmaname))), testres)
  }

  private def spec_axioms(devinfo: Devinfo): List[Seq] = orl(devinfo.devinfosysinfo.sysdatas.dataspec.specaxioms, Nil)

  /** The number (from 1) of the first axiom of the specification that the goal contains, or 0. */
  private def spec_axiom_no(seq: Seq, devinfo: Devinfo): Int = spec_axioms(devinfo).indexWhere(containsp(seq, _)) + 1

  def apply_spec_axiom_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (spec_axiom_no(seq, devinfo) > 0) Oktestres else Notestres

  def apply_spec_axiom_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val no = spec_axiom_no(seq, devinfo)
    if (no == 0) throw Typeerror(List("No axiom of the specification fits the goal"))
    apply_spec_axiom_rule_arg(seq, goalinfo, testres, devinfo, Intsarg(List(no)))
  }

  def apply_spec_axiom_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) apply_spec_axiom_test(seq, goalinfo, devinfo)
    else if (arg.intsargp() && arg.theints.length == 1 && {
               val axs = spec_axioms(devinfo); val n = arg.theints.head
               n >= 1 && n <= axs.length && containsp(seq, axs(n - 1)) }) Oktestres
    else Notestres

  /** The goal contains an axiom of the specification (given by its number): it is closed. */
  def apply_spec_axiom_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return apply_spec_axiom_rule(seq, goalinfo, testres, devinfo)
    if (!apply_spec_axiom_test_arg(seq, goalinfo, devinfo, arg).oktestresp)
      throw Typeerror(List("Rule apply spec-axiom is not applicable with this argument"))
    val tree = TreeConstrs.mkvtree(seq, Nil, Text("apply spec-axiom"))
    Ruleresult("apply spec-axiom", tree, Refineredtype, arg, Emptyrestarg, testres)
  }
}
