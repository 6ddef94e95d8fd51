package kiv.kivstate

import kiv.simplifier.RewriteFct

import kiv.command.ReplaySysteminfo
import kiv.communication.CosiCommand
import kiv.fileio.LoadFctSysteminfo
import kiv.gui.OutputFunctionsSysteminfo
import kiv.heuristic.Heuinfo
import kiv.lemmabase.{Lemmabase, RecDef}
import kiv.project.Unitname
import kiv.proof.{Goalinfo, Seq, Tree, Treewininfo}
import kiv.rule.Anyrule
import kiv.simplifier.GenerateRulesSysteminfo
import kiv.util.{Basicfuns, GlobalOptions, KivType}

/**
 * The state of the prover in a unit: the unit, its state and the kind and name of the current
 * proof, the unit data and options, the current goal (as shown and as selected), the tree window
 * and the extra proof windows, the status text, the number of open goals and of proof steps,
 * whether the proof and the lemma base were changed, the saved states to backtrack to, the
 * heuristics (current, all, switched off, and their global infos), all rules, and the lemma
 * hierarchy (the lemmas whose proofs use a lemma).
 */
case class Systeminfo(sysunitname: Unitname,
                      sysstate: Sysstate,
                      prooftype: Prooftype,
                      proofname: String,
                      sysdatas: Datas,
                      sysoptions: Options,
                      currentgoal: Int,
                      outcurrentgoal: Int,
                      selectedgoal: Int,
                      treewindow: Int,
                      proofwindows: List[Treewininfo],
                      sysstatustext: List[(String, String)],
                      sysopengoals: Int,
                      sysproofsteps: Int,
                      proofunchangedp: Boolean,
                      basemodifiedp: Boolean,
                      syssavedstates: List[(Tree, List[Goalinfo], Lemmabase)],
                      backtrackpoints: Int,
                      currentheuristics: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                      allheuristics: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                      heuristicsoffp: Boolean,
                      globalheuinfos: List[(String, Heuinfo)],
                      allrulebags: List[Anyrule],
                      lemmausers: Map[String, List[String]])
  extends KivType with SysteminfoFctSysteminfo with OutputFunctionsSysteminfo with ReplaySysteminfo
  with LoadFctSysteminfo with GenerateRulesSysteminfo {

  def setSysstate(x: Sysstate): Systeminfo = copy(sysstate = x)
  def setProofname(x: String): Systeminfo = copy(proofname = x)
  def setSysdatas(x: Datas): Systeminfo = copy(sysdatas = x)
  def setSysoptions(x: Options): Systeminfo = copy(sysoptions = x)
  def setCurrentgoal(x: Int): Systeminfo = copy(currentgoal = x)
  def setOutcurrentgoal(x: Int): Systeminfo = copy(outcurrentgoal = x)
  def setSelectedgoal(x: Int): Systeminfo = copy(selectedgoal = x)
  def setTreewindow(x: Int): Systeminfo = copy(treewindow = x)
  def setProofwindows(x: List[Treewininfo]): Systeminfo = copy(proofwindows = x)
  def setSysstatustext(x: List[(String, String)]): Systeminfo = copy(sysstatustext = x)
  def setSysopengoals(x: Int): Systeminfo = copy(sysopengoals = x)
  def setSysproofsteps(x: Int): Systeminfo = copy(sysproofsteps = x)
  def setProofunchangedp(x: Boolean): Systeminfo = copy(proofunchangedp = x)
  def setBasemodifiedp(x: Boolean): Systeminfo = copy(basemodifiedp = x)
  def setSyssavedstates(x: List[(Tree, List[Goalinfo], Lemmabase)]): Systeminfo = copy(syssavedstates = x)
  def setBacktrackpoints(x: Int): Systeminfo = copy(backtrackpoints = x)
  def setCurrentheuristics(x: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]): Systeminfo = copy(currentheuristics = x)
  def setHeuristicsoffp(x: Boolean): Systeminfo = copy(heuristicsoffp = x)
  def setGlobalheuinfos(x: List[(String, Heuinfo)]): Systeminfo = copy(globalheuinfos = x)

  /** Saves the state before a proof step (tree, goal infos, base); at most param_no_of_backtrackpoints are kept. */
  def set_a_backtrackpoint(tree: Tree, seqinfo: List[Goalinfo], base: Lemmabase): Systeminfo = {
    val max = GlobalOptions.param_no_of_backtrackpoints
    copy(syssavedstates = ((tree, seqinfo, base) :: syssavedstates).take(max), backtrackpoints = (backtrackpoints + 1) min max)
  }

  /** Fails while a proof is loaded (the theorem base or unit may change only outside of proofs). */
  def check_proofstate(): Unit =
    if (current_proofp) Basicfuns.print_error_fail("Close the current proof first.")

  /** Fails while a proof is loaded that has no current goal; outside of proofs it passes. */
  def check_currentproof: Unit = sysstate match {
    case _: Nogoalstate => Basicfuns.print_error_fail("You need a current goal.")
    case _ => ()
  }

  /** Fails unless a proof with a current goal is loaded. */
  def check_currentgoal: Unit =
    if (!current_proofp) Basicfuns.print_error_fail("You need a current goal.") else check_currentproof

  /** The lemma hierarchy of the base: for each lemma the lemmas whose proofs use it. */
  def compute_lemma_hierarchy_sysinfo(base: Lemmabase): Systeminfo = {
    val uses = base.thelemmas.map(l => (l.lemmaname, l.usedlemmas))
    val users = uses.flatMap { case (na, used) => used.map(u => (u, na)) }.groupBy(_._1).map { case (u, l) => (u, l.map(_._2).distinct) }
    copy(lemmausers = users)
  }

  /** The lemmas whose proofs use the lemma name, directly or indirectly. */
  def trans_users_of(name: String): List[String] = {
    def loop(todo: List[String], acc: List[String]): List[String] = todo match {
      case Nil => acc.reverse
      case n :: rest =>
        val news = lemmausers.getOrElse(n, Nil).filterNot(u => acc.contains(u) || u == name)
        loop(rest ++ news, news.reverse ++ acc)
    }
    loop(List(name), Nil)
  }

  /** Makes the next open goal (after the current one, else the first) the current goal. */
  def select_next_goal(tree: Tree, seqinfo: List[Goalinfo]): Systeminfo = {
    val n = tree.premno
    if (n == 0) setCurrentgoal(0).setSysstate(Nogoalstate(sysstate.cntexp))
    else {
      // A main goal is preferred: the other premises (e.g. the instances of applied lemmas) are closed.
      def maingoalp(i: Int) = seqinfo.lift(i - 1).exists(_.goaltype == kiv.proof.Maingoaltype)
      val next0 = if (currentgoal >= 1 && currentgoal <= n) currentgoal else if (currentgoal > n) n else 1
      if (seqinfo.nonEmpty && !(1 to n).exists(maingoalp)) setCurrentgoal(0).setSysstate(Nogoalstate(sysstate.cntexp))
      else {
        val next = if (maingoalp(next0)) next0 else (1 to n).find(maingoalp).getOrElse(next0)
        setCurrentgoal(next).setOutcurrentgoal(next)
      }
    }
  }

  /** The sequent and commands of a subproof that verifies the sequent. */
  def verify_commandparam(seq: Seq): (Seq, List[CosiCommand]) =
    (seq, subproof_commands(if (plseqp(seq)) kiv.command.Counterexample.pl_verify_heuristics
                            else kiv.command.Counterexample.dl_verify_heuristics))

  /** The sequent and commands of a subproof that searches a counter example for the sequent. */
  def counter_commandparam[A, B](conditions: A, nodeinfos: B, seq: Seq): (Seq, List[CosiCommand]) =
    (seq, subproof_commands(if (plseqp(seq)) kiv.command.Counterexample.pl_cntex_heuristics
                            else kiv.command.Counterexample.dl_cntex_heuristics))

  private def plseqp(seq: Seq): Boolean = (seq.ant ::: seq.suc).forall(_.plfmap())

  /** The commands of a subproof: its heuristics (those of the names that there are) run, then it ends. */
  private def subproof_commands(names: List[String]): List[CosiCommand] =
    List(kiv.communication.HeuristicsCommand(Some(names.filter(name => allheuristics.exists(_._1 == name)).distinct)),
         kiv.communication.CloseProofCommand(false))

  /** The system info with the rewrite and unfold lemmas (of the base, its recursive definitions and the used specifications). */
  def compute_context_rewrite_sysinfo(base: Lemmabase, recdefs: List[RecDef]): Systeminfo =
    setSysdatas(sysdatas.copy(rewritelemmas = RewriteFct.generate_rewrite_hashtable(base, sysdatas.speclemmabases),
                              unfoldlemmas = RewriteFct.generate_unfold_hashtable(recdefs, sysdatas.speclemmabases)))

  /** The system info with the rewrite lemmas changed from those of oldbase to those of newbase (the current unit's base). */
  def adjust_context_rewrite_sysinfo_base(oldbase: Lemmabase, newbase: Lemmabase): Systeminfo =
    setSysdatas(sysdatas.copy(rewritelemmas =
      RewriteFct.adjust_context_rewrite_hashtable_base("", "", oldbase, newbase, sysdatas.rewritelemmas)))

  /** The system info with the rewrite and unfold lemmas of the changed used specifications (old and new base). */
  def adjust_context_rewrite_sysinfo(diffspecbases: List[(kiv.lemmabase.Speclemmabase, kiv.lemmabase.Speclemmabase)]): Systeminfo =
    setSysdatas(sysdatas.copy(
      rewritelemmas = diffspecbases.foldLeft(sysdatas.rewritelemmas)(RewriteFct.adjust_context_rewrite_hashtable_specbase),
      unfoldlemmas = diffspecbases.foldLeft(sysdatas.unfoldlemmas)(RewriteFct.adjust_context_unfold_hashtable_specbase)))

  /** The lemmas of the base that are not proved or (transitively) used by such a lemma. */
  def all_trans_unproved(base: Lemmabase): List[String] =
    base.thelemmas.filterNot(_.provedp).flatMap(l => l.lemmaname :: trans_users_of(l.lemmaname)).distinct

  /**
   * The heuristics to apply when there is no goal, as the user selects them: any of the
   * heuristic sets (their members) and of the single heuristics. Selecting none cancels (fails).
   */
  def select_heuristics_nogoal: List[String] = {
    val current = kiv.command.HeuristicSets.heuristic_set_name(currentheuristics.map(_._1))
    val names = allheuristics.map(_._1)
    val choices = kiv.command.HeuristicSets.all_heuristic_sets().map { case (setname, members) =>
      (setname + " (" + members.filter(names.contains).mkString(", ") + ")", members) } :::
      names.map(name => (name, List(name)))
    val selected = kiv.gui.DialogFct.select_set(kiv.printer.Prettyprint.lformat("Select heuristic sets or heuristics (current: ~A).", current),
                                                "Heuristics", choices)
    if (selected.isEmpty) Basicfuns.fail
    selected.flatten.filter(names.contains).distinct
  }
  /** The heuristics to apply to all goals, as the user selects them (those not done yet). */
  def select_heuristics_all_goals[A, B, C, D](done: List[String], tree: A, ginfo: B, seqinfo: C, ctree: D): List[String] =
    select_heuristics_nogoal.filterNot(done.contains)

  /** The heuristics xtras with the heuristics that are selected without a goal added. */
  def select_heuristics_nogoal_xtras(xtras: List[String]): List[String] = (xtras ::: select_heuristics_nogoal).distinct

  /** Sends the current heuristics to the dialog. */
  def dlg_send_current_heuristics: Unit =
    kiv.command.HeuristicSets.dialog_send_heuristics(!heuristicsoffp, kiv.command.HeuristicSets.heuristic_set_name(currentheuristics.map(_._1)))
}
