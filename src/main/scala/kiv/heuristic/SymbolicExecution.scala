package kiv.heuristic

import kiv.expr.{Expr, Xov}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Treeinfo}
import kiv.rule.{ContractExecute, Emptyarg, Fmaloc, Fmapos, Fmaposarg, Fmaposlistarg, Intsarg, Leftloc, Rightloc, Rule,
                 Rulearg, Rulearglist, Testresult}
import kiv.util.Basicfuns.{fail, orl}

/**
 * The program heuristics of main goals: symbolic execution runs the leading statement of a
 * program formula (by the rule of that statement), and contract and execute joins two program
 * formulas that begin with the same call (execute call, contract call left/right). On a temporal
 * goal (a dynamic formula, seq.tl_dynp_seq, as the rules of the temporal logic calculus test it)
 * whose dynamic logic programs are all run, symbolic execution takes the step of that calculus
 * (TLToplevel.tl_calculate_step: the leading statements of the temporal programs, where the
 * option tlwithdefinedness is off, and the temporal operators).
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
   * at the goal; fails if the step leaves the goal unchanged or the premises fail progressp.
   */
  private def apply_step(rule_name: String, arg: Rulearg, testres: Testresult, heu_name: String,
                         seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo,
                         progressp: Treeinfo => Boolean = _ => true): Devinfo = {
    val (treeinfo, stopp) = HeuristicSwitch.heu_switch_apply(rule_name, Some(arg), Some(testres), heu_name,
                                                             None, false, false, seq, goalinfo, devinfo)
    if (treeinfo.treeinfotree.prems == List(seq) || !progressp(treeinfo)) fail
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

  /**
   * Executes the leading statement of a program formula of a main goal, or else takes the step of
   * a temporal goal; fails if neither can be done.
   */
  def h_symbolic_execution(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else find_symbolic_execution_step(seq, goalinfo, devinfo) match {
      case Some((rule_name, fpos, testres)) =>
        apply_step(rule_name, Fmaposarg(fpos), testres, "symbolic execution", seq, goalinfo, devinfo)
      case None =>
        if (seq.tl_dynp_seq) tl_symbolic_execution(seq, goalinfo, devinfo) else fail
    }

  /** The rule of the temporal logic calculus that symbolic execution applies: the step. */
  val tl_step_rule: String = "step"

  /** The argument of the calculus' rules for the whole goal: the empty path, no further argument. */
  private val tl_goal_arg: Rulearg = Rulearglist(List(Intsarg(Nil), Emptyarg))

  /**
   * The temporal formulas of a side of a goal (those that are no state formula of predicate
   * logic, which the step turns into static ones), the static variables in olds (the fresh
   * variables of the steps so far) each replaced by the first of them of its type.
   */
  private def temporal_parts(fmas: List[Expr], olds: List[Xov]): Set[Expr] = {
    val reps = olds.map(x => olds.find(_.typ == x.typ).get)
    fmas.filterNot(_.plfmap()).map(phi => orl(phi.repl(olds, reps, false), phi)).toSet
  }

  /**
   * A premise of a step makes no progress if its temporal formulas are those of the goal (up to
   * the fresh static variables): stepping it again would go on for ever (as on \G phi |- \G phi,
   * which needs an induction).
   */
  private def tl_no_progress(seq: Seq, prem: Seq, preminfo: Goalinfo): Boolean = {
    val olds = orl(preminfo.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
    temporal_parts(prem.ant, olds) == temporal_parts(seq.ant, olds) &&
      temporal_parts(prem.suc, olds) == temporal_parts(seq.suc, olds)
  }

  /**
   * Takes the step of the temporal logic calculus on a temporal goal; fails if the step does not
   * apply, leaves the goal unchanged, or gives a premise that makes no progress.
   */
  def tl_symbolic_execution(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val rule = lookup(devinfo, tl_step_rule).getOrElse(fail)
    val testres = test_arg(rule, seq, goalinfo, devinfo, tl_goal_arg)
    if (!testres.oktestresp) fail
    apply_step(tl_step_rule, tl_goal_arg, testres, "symbolic execution", seq, goalinfo, devinfo,
               (treeinfo: Treeinfo) => !treeinfo.treeinfotree.prems.zip(treeinfo.treeinfoinfos).exists {
                 case (prem, preminfo) => tl_no_progress(seq, prem, preminfo) })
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
