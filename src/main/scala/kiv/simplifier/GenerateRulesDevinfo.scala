/*
 * Rebuilds the current unit's systeminfo when switching to that unit. It selects the spec theorem
 * bases for the unit's spec and stores them with their primitive lemmas and eps lemma goals. For
 * bases of loaded specs that changed, it adjusts global simplifier and context rewrite data. It
 * then clears the base-modified flag and regenerates SMT data for each solver that is enabled and
 * available. The result is written back with put_unitinfo.
 */
package kiv.simplifier

import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.tl.Lem
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.gui.DialogFct
import kiv.kivstate.{Devinfo, Unitinfo}
import kiv.printer.Prettyprint
import kiv.smt.{Algorithm, SMTSolver, SolverFactory}
import kiv.util.{HashFct, ListFct}

trait GenerateRulesDevinfo {self: Devinfo =>

  //updates the spec lemma bases, simplifier rules and SMT data of the current unit
  def update_simprules_switch_unit : Devinfo = {
    val unit_info = get_unitinfo
    val unit_name = unit_info.unitinfoname
    var sysinfo = unit_info.unitinfosysinfo
    val data = sysinfo.sysdatas
    val base = unit_info.unitinfobase
    val dvg = devinfodvg
    val oldspecbases = data.speclemmabases
    val dev_bases = devinfobases
    val spec_typep = unit_name.specnamep
    // A unit whose name is not a spec name takes its spec name from the devgraph via impspecname.
    val spec_name = if (spec_typep) unit_name.name else dvg.impspecname(unit_name.name)
    // If no dev base entry carries the spec name, print_info_anyfail is called with a message
    // naming the unit.
    val newspecbases0 = dev_bases.find(_._1 == spec_name).getOrElse(print_info_anyfail(Prettyprint.lformat("update-simprules-switch-unit: spec theorems not found for ~A",
                                                                                       unit_name), ""))
    // For spec units the spec's own base is left out. Instantiated specs go through
    // remove_non_actual_speclembases; other specs filter by name. Other units keep every base.
    val newspecbases = if (spec_typep)
                         if (data.dataspec.instantiatedspecp) Speclemmabasefct.remove_non_actual_speclembases(newspecbases0._3,newspecbases0._2)
                         else newspecbases0._3.filterNot(spec_name == _.speclbname)
                       else newspecbases0._3
    // fail drops an element from mapremove's result, so this collects the names of units that are
    // not module names.
    val loadedspecs = mapremove((x : Unitinfo) => {
      val uname = x.unitinfoname
      if (uname.modulenamep) fail else uname.name}, devinfounits)
    // Walks the old and new base lists pairwise, so both lists must be in the same spec order. A
    // pair is kept only if its old base belongs to a loaded spec and differs from the new one.
    val diffspecbases =
      ListFct.mapremove2((old : Speclemmabase, newspecbase : Speclemmabase) =>
        if (loadedspecs.contains(old.speclbname) && old != newspecbase)
          (old, newspecbase) else fail,
               oldspecbases, newspecbases)
    val primlemmas = newspecbases flatMap Lem.primlems_specbase
    val eps_goals = HashFct.listtohashtable(newspecbases.get_eps_lemmagoals_from_specbases)
    val new_data = data.copy(speclemmabases = newspecbases, datalemmas=primlemmas, dataepslemmagoals = eps_goals)

    // The new bases are stored before the adjustments below, because those steps read sysdatas,
    // for example the cut/elim recomputation that reads speclemmabases.
    sysinfo = sysinfo.setSysdatas(new_data)
    DialogFct.write_status("Updating simplifier rules ...")
    // Both adjustments are skipped when no loaded spec base changed.
    sysinfo = if (!diffspecbases.isEmpty)
                sysinfo.adjust_global_sysinfo_simpstuff_switch(base,diffspecbases,dvg) else sysinfo
    sysinfo = if (!diffspecbases.isEmpty) sysinfo.adjust_context_rewrite_sysinfo(diffspecbases) else sysinfo

    sysinfo = sysinfo.setBasemodifiedp(false)
    // Each solver needs both the usesmt option and an available solver to produce a (name, data)
    // entry.
    val z3available = sysinfo.sysoptions.usesmt && SolverFactory.available(SMTSolver.SolverType.Z3)
    val cvc4available = sysinfo.sysoptions.usesmt && SolverFactory.available(SMTSolver.SolverType.CVC4)
    val the_spec = dvg.get_spec_dvg(spec_name)
    val z3smtdata = if(z3available) {
      DialogFct.write_status("Generating Z3 Solver data ...")
      List(("Z3", Algorithm.initialize(this, SolverFactory(SMTSolver.SolverType.Z3), dvg, spec_name, the_spec, base, newspecbases)))
    } else Nil
    val cvc4smtdata = if(cvc4available) {
      DialogFct.write_status("Generating CVC4 Solver data ...")
      List(("CVC4", Algorithm.initialize(this, SolverFactory(SMTSolver.SolverType.CVC4), dvg, spec_name, the_spec, base, newspecbases)))
    } else Nil
    // smtdata is replaced as a whole, so it ends up empty when neither solver is usable.
    sysinfo = sysinfo.setSysdatas(sysinfo.sysdatas.copy(smtdata = z3smtdata:::cvc4smtdata))
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo))
  }

}
