package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.rule.{ContractExecute, Fmaloc, Fmapos, Fmaposarg, Fmaposlistarg, Leftloc, Rightloc, Rule, Rulearg, Testresult}
import kiv.util.Basicfuns.{fail, orl}

/**
 * The program heuristics of main goals: symbolic execution runs the leading statement of a
 * program formula (by the rule of that statement), and contract and execute joins two program
 * formulas that begin with the same call (execute call, contract call left/right).
 */
object SymbolicExecution {

  /**
   * The rules of symbolic execution, each for the succedent and the antecedent, in the order they
   * are tried: the statements that are run without a case split first, then the conditional whose
   * test the simplifier decides, last the conditional split into its two cases. Calls are left to
   * the calls heuristics, and loops are only left when their test is false (never unwound), so
   * every step makes the program shorter.
   */
  val symbolic_execution_rules: List[String] =
    List("skip", "abort", "assign", "let", "choose", "assert", "atomic", "throw", "try-catch",
         "if positive", "if negative", "while exit", "if")

  /** The main formula positions of a side of the goal, from 1. */
  private def main_positions(loc: Fmaloc, goalinfo: Goalinfo): List[Fmapos] =
    (1 to (if (loc.leftlocp) goalinfo.antmainfmano else goalinfo.sucmainfmano)).toList.map(Fmapos(loc, _))

  /** The result of the rule's test on the argument; Notestres where the test fails. */
  private def test_arg(rule: Rule, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    orl(rule.checkArguments(seq, goalinfo, devinfo, arg), kiv.rule.Notestres)

  /** The rule with its name, if the prover has one of that name. */
  private def lookup(devinfo: Devinfo, rule_name: String): Option[Rule] =
    orl(devinfo.lookup_rule(rule_name) match { case r: Rule => Some(r) case _ => None }, None)

  /**
   * Applies the rule with the argument (its test result given) and puts the step into the proof
   * at the goal; fails if the step leaves the goal unchanged.
   */
  private def apply_step(rule_name: String, arg: Rulearg, testres: Testresult, heu_name: String,
                         seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val (treeinfo, stopp) = HeuristicSwitch.heu_switch_apply(rule_name, Some(arg), Some(testres), heu_name,
                                                             None, false, false, seq, goalinfo, devinfo)
    if (treeinfo.treeinfotree.prems == List(seq)) fail
    val devinfo1 = devinfo.update_treeinfo(treeinfo, goalinfo.goaltreepath)
    if (stopp) devinfo1.update_devinfo_on_stop else devinfo1
  }

  /**
   * The first rule of symbolic execution (in the order of symbolic_execution_rules, the succedent
   * before the antecedent) that applies to a main formula of the goal, with the formula's position
   * and the test result.
   */
  def find_symbolic_execution_step(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Option[(String, Fmapos, Testresult)] = {
    val candidates = for {
      stm <- symbolic_execution_rules.iterator
      loc <- List[Fmaloc](Rightloc, Leftloc).iterator
      rule_name = stm + (if (loc.leftlocp) " left" else " right")
      rule <- lookup(devinfo, rule_name).iterator
      fpos <- main_positions(loc, goalinfo).iterator
      testres = test_arg(rule, seq, goalinfo, devinfo, Fmaposarg(fpos))
      if testres.oktestresp
    } yield (rule_name, fpos, testres)
    candidates.nextOption()
  }

  /** Executes the leading statement of a program formula of a main goal; fails if none can be run. */
  def h_symbolic_execution(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else find_symbolic_execution_step(seq, goalinfo, devinfo) match {
      case Some((rule_name, fpos, testres)) =>
        apply_step(rule_name, Fmaposarg(fpos), testres, "symbolic execution", seq, goalinfo, devinfo)
      case None => fail
    }

  /**
   * Joins two program formulas of a main goal whose leading calls are equal modulo AC (or linked
   * by equations of the antecedent): one in the antecedent and one in the succedent by execute
   * call, two in the antecedent by contract call left, two in the succedent by contract call right.
   * Fails if there are no such formulas.
   */
  def h_contract_and_execute(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else {
      val simpstuff = devinfo.devinfosysinfo.sysdatas.datasimp
      val (rule_name, (pos1, pos2)) =
        orl(("execute call", ContractExecute.get_first_equal_mod_ac_exec_fma(seq, goalinfo, simpstuff)),
            ("contract call left", ContractExecute.get_first_equal_mod_ac_contract_fma_l(seq, goalinfo, simpstuff)),
            ("contract call right", ContractExecute.get_first_equal_mod_ac_contract_fma_r(seq, goalinfo, simpstuff)))
      val arg = Fmaposlistarg(List(pos1, pos2))
      val rule = lookup(devinfo, rule_name).getOrElse(fail)
      val testres = test_arg(rule, seq, goalinfo, devinfo, arg)
      if (!testres.oktestresp) fail
      apply_step(rule_name, arg, testres, "contract and execute", seq, goalinfo, devinfo)
    }
}
