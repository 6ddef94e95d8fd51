package kiv.rule

import kiv.kivstate.Devinfo
import kiv.lemmabase.{Lemmabase, LemmainfoList, SpeclemmabaseList}
import kiv.proof._
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Typeerror

/**
 * Applying a lemma Gamma0 |- Delta0 with an instantiation: the instantiated antecedent formulas
 * are to be shown, one premise each, and each instantiated succedent formula may be assumed in a
 * premise of its own. The lemma itself stands first as a premise closed by the lemma.
 */
object Lemma {
  import LemmainfoList.toLemmainfoList
  import SpeclemmabaseList.toSpeclemmabaseList

  /** The lemma base the lemma comes from: the current one, or that of the specification instance. */
  private def lemma_base(devinfo: Devinfo, optspecinst: Option[(String, String)]): Lemmabase =
    optspecinst match {
      case Some((specname, instname)) => devinfo.devinfosysinfo.sysdatas.speclemmabases.get_speclemmabase(specname, instname)
      case None => devinfo.devinfobase
    }

  /** The lemma's sequent: given in the argument, or else looked up by name. */
  private[rule] def lemma_seq(devinfo: Devinfo, arg: Rulearg): Seq =
    if (arg.applylemmaseq != Seq.null_seq) arg.applylemmaseq
    else lemma_base(devinfo, arg.applylemmaoptspecinst).theseqlemmas.get_lemma(arg.applylemmaname).thelemma

  def apply_lemma_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(if (devinfo.devinfobase.theseqlemmas.nonEmpty) Oktestres else Notestres, Notestres)

  def apply_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (!arg.applylemmaargp()) Notestres
    else orl({
      // A lemma of the current base must not make the current proof's lemma dependencies cyclic.
      if (arg.applylemmaoptspecinst.isEmpty &&
          devinfo.devinfobase.lemmas_cyclic_for_current_proofp(List(arg.applylemmaname), devinfo.devinfosysinfo.proofname)) fail
      lemma_seq(devinfo, arg)
      Oktestres
    }, Notestres)

  /** Asks for the lemma and its instantiation. */
  def apply_lemma_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val lems = devinfo.devinfobase.theseqlemmas.filterNot(li =>
      orl(devinfo.devinfobase.lemmas_cyclic_for_current_proofp(List(li.lemmaname), devinfo.devinfosysinfo.proofname), true))
    if (lems.isEmpty) throw Typeerror(List("No lemma to apply"))
    val (pos, _) = kiv.gui.OutputFunctions.print_buttonlist("apply lemma", "Which lemma?",
                                                             lems.map(li => li.lemmaname + ": " + kiv.printer.Prettyprint.xpp(li.thelemma)))
    val li = lems(pos - 1)
    apply_lemma_rule_arg(seq, goalinfo, testres, devinfo, ApplyLemmaarg(None, li.lemmaname, li.thelemma, ask_lemma_inst(li.thelemma, seq, devinfo), false))
  }

  /** Asks for the instance of the lemma's free variables. */
  private[rule] def ask_lemma_inst(lemma: Seq, seq: Seq, devinfo: Devinfo): kiv.instantiation.Instlist = {
    val vars = lemma.free
    if (vars.isEmpty) kiv.instantiation.Instlist(Map.empty, Map.empty)
    else {
      // the lemma as a universally closed formula in the antecedent: instances that match the goal are offered
      val phi = kiv.expr.ExprConstrs.mkall(vars, kiv.expr.Exprfuns.mkimp(kiv.expr.FormulaFct.mk_conjunction(lemma.ant),
                                                                         kiv.expr.FormulaFct.mk_disjunction(lemma.suc)))
      val found = orl(Quants.match_quant_inst_both(Seq(phi :: seq.ant, seq.suc), 1, phi, vars, devinfo, Nil, false)._1, Nil)
      RuleIO.get_quantinst_input(phi, devinfo, vars, found, Nil, seq.vars, false, devinfo.get_unitinfo.unitinfocursig, false)._1
    }
  }

  def apply_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    apply_lemma_arg("apply lemma")(seq, goalinfo, testres, devinfo, arg)

  /** The lemma of the argument applied by the rule of the name. */
  private[rule] def apply_lemma_arg(rulename: String)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!arg.applylemmaargp()) throw Typeerror(List(rulename + " needs a lemma argument"))
    val name = arg.applylemmaname
    val lemma = lemma_seq(devinfo, arg)
    val inst = arg.applylemmainst
    val leminfo = arg.applylemmaoptspecinst match {
      case None => Goalinfo.lemma_goalinfo(name)
      case Some((specname, instname)) =>
        Goalinfo.speclemma_goalinfo(Pllemmagoaltypeinfo(lemma, inst.to_substlist, specname, instname, name))
    }
    apply_lemma_seq(rulename, seq, goalinfo, testres, lemma, lemma.inst_seq_intern_init(inst.subst, inst.tysubst, false),
                    leminfo, arg.applylemmaaddprecondp, arg)
  }

  /**
   * The step applying the lemma with its instance ilemma: the lemma (closed, with the given
   * goalinfo), then one premise per instantiated antecedent formula to show, then one premise per
   * instantiated succedent formula to assume (with the antecedent formulas too if addprecondp).
   */
  def apply_lemma_seq(name: String, seq: Seq, goalinfo: Goalinfo, testres: Testresult, lemma: Seq, ilemma: Seq,
                      leminfo: Goalinfo, addprecondp: Boolean, arg: Rulearg): Ruleresult = {
    val pres = if (addprecondp) ilemma.ant else Nil
    val antprems = ilemma.ant.map(psi => Seq(seq.ant, psi :: seq.suc))
    val sucprems = ilemma.suc.map(delta => Seq(delta :: pres ::: seq.ant, seq.suc))
    val prems = antprems ::: sucprems
    val tree = TreeConstrs.mkvtree(seq, lemma :: prems, Text(name))
    val infos = leminfo :: RuleGenerator.fit_prems(prems, goalinfo).zipWithIndex.map { case (gi, i) => gi.setFromrule(i + 1) }
    Ruleresult(name, tree, Refineredtype, arg, Newinfosrestarg(infos), testres)
  }
}
