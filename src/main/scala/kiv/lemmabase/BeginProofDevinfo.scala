package kiv.lemmabase

import kiv.command.Beginproofcmdparam
import kiv.lemmabase.LemmainfoList._
import kiv.gui.{DialogFct, IOFunctions}
import kiv.kivstate.{Devinfo, Goalstate, Nogoalstate}
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Maingoaltype, Treeinfo, Treepath}

trait BeginProofDevinfo { self: Devinfo =>
  /**
   * Starts (or continues) the proof of the lemma the parameter names: its proof is loaded, the
   * simplifier data of the unit is adjusted to the lemma and the tree is shown.
   */
  def devinput_begin_proof_arg(param: Beginproofcmdparam): Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo0 = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val name = param.beginproofname
    sysinfo0.check_proofstate()
    val linfo = kiv.util.Basicfuns.orl(base.thelemmas.get_lemma(name),
      kiv.util.Basicfuns.print_error_anyfail(Prettyprint.lformat("There is no theorem ~A in the theorem base.", name)))
    val hasproofp = linfo.proofexistsp || linfo.proofstoredp
    // the tree and the goal infos of its open premises (a new proof starts from the theorem; a
    // proof it has stays saved until the new one is)
    val (tree, infos) = param.beginproofopttree match {
      case Some(t) => (t, t.prems.map(_ => Goalinfo.lemma_goalinfo(name)))
      case None if hasproofp && param.beginproofcontinuep =>
        val (t, pinfo) = base.load_lemma_proof_til_ok(None, name)
        (t, pinfo.proofgoalinfos)
      case None => (linfo.thelemma,
        kiv.rule.RuleGenerator.fit_prems(linfo.thelemma.prems, Goalinfo.default_goalinfo.setGoaltreepath(Treepath.empty_treepath)))
    }
    // the open goals are the main goals, as a step counts them (adjust_sysinfo); the proof goes on at the first
    val open = infos.count(_.goaltype == Maingoaltype)
    val openp = open > 0
    val first = infos.indexWhere(_.goaltype == Maingoaltype) + 1
    val sysinfo = sysinfo0.setProofname(name).setSysstate(if (openp) Goalstate(false) else Nogoalstate(false))
      .setCurrentgoal(first).setOutcurrentgoal(first).setSelectedgoal(first)
      .setSysopengoals(open).setSysproofsteps(0).setProofunchangedp(true)
      .copy(heuristicsoffp = param.beginproofheuristicsoffp || sysinfo0.heuristicsoffp)
    // closing a proof drops the heuristics' infos: the selected heuristics are initialised anew
    val devinfo0 = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo, unitinfotreeinfo = Treeinfo(tree, infos)))
    val devinfo = if (openp) devinfo0.init_heuristics(sysinfo.currentheuristics) else devinfo0
    DialogFct.write_status(Prettyprint.lformat("Proof of ~A begun.", name))
    if (openp) IOFunctions.display_goal(tree.prem(first), infos(first - 1), sysinfo)
    devinfo
  }
}
