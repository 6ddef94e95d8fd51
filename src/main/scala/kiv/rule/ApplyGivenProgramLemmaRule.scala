package kiv.rule

import kiv.gui.OutputFunctions
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.printer.Prettyprint
import kiv.prog.Prog
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

/**
 * Applies a given program lemma to a program formula: a lemma whose one succedent formula is a
 * program formula, of a program that a program formula of the goal starts with (a call of the
 * same procedure, or the same statement), is applied as apply lemma applies it.
 */
object ApplyGivenProgramLemmaRule extends Rule("apply given program lemma", Set(Maingoaltype)) {

  private def same_stm(alpha: Prog, beta: Prog): Boolean =
    if (alpha.callp) beta.callp && beta.proc == alpha.proc else alpha == beta

  /** Whether the lemma is a program lemma whose program is given in the goal. */
  private def given_in(lemma: Seq, seq: Seq): Boolean = lemma.suc match {
    case List(psi) if psi.WPFmap =>
      (seq.ant ++ seq.suc).exists(phi => phi.WPFmap && same_stm(psi.leading_stm_dlphi, phi.leading_stm_dlphi))
    case _ => false
  }

  private def cyclicp(lemmaname: String, devinfo: Devinfo): Boolean =
    orl(devinfo.devinfobase.lemmas_cyclic_for_current_proofp(List(lemmaname), devinfo.devinfosysinfo.proofname), true)

  /** The program lemmas of the current theorem base for the goal (none that makes the proof cyclic). */
  private def program_lemmas(seq: Seq, devinfo: Devinfo): List[Lemmainfo0] =
    devinfo.devinfobase.theseqlemmas.filter(li => given_in(li.thelemma, seq) && !cyclicp(li.lemmaname, devinfo))

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(if (program_lemmas(seq, devinfo).nonEmpty) Oktestres else Notestres, Notestres)

  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    if (!args.applylemmaargp()) Notestres
    else orl(if (given_in(Lemma.lemma_seq(devinfo, args), seq) &&
                 (args.applylemmaoptspecinst.isDefined || !cyclicp(args.applylemmaname, devinfo))) Oktestres else Notestres,
             Notestres)

  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)

  /** Asks for the program lemma and its instance. */
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val lems = program_lemmas(seq, devinfo)
    if (lems.isEmpty) throw Typeerror(List("No program lemma for a program of the goal"))
    val (pos, _) = OutputFunctions.print_buttonlist(name, "Which program lemma?",
                                                    lems.map(li => li.lemmaname + ": " + Prettyprint.xpp(li.thelemma)))
    val li = lems(pos - 1)
    noninteractiveApply(seq, goalinfo, testres, devinfo,
                        ApplyLemmaarg(None, li.lemmaname, li.thelemma, Lemma.ask_lemma_inst(li.thelemma, seq, devinfo), false))
  }

  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    if (!checkArguments(seq, goalinfo, devinfo, args).oktestresp)
      throw Typeerror(List("The lemma is no program lemma for a program of the goal"))
    else Lemma.apply_lemma_arg(name)(seq, goalinfo, testres, devinfo, args)
}
