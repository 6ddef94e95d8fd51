package kiv.command

import kiv.heuristic._
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}

/**
 * The heuristics of the prover (Systeminfo.allheuristics): each with its name, the function that
 * initialises it when it is selected in a proof, and the heuristic applied to a goal.
 */
object Heuristics {

  /** a heuristic that needs no initialisation */
  private val no_init: Devinfo => Devinfo = (devinfo: Devinfo) => devinfo

  /** all heuristics that can be selected (by name, or as members of a set of HeuristicSets) */
  def all_heuristics: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)] =
    List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)](
      ("simplifier", no_init, h_simplifier _),
      ("cntex batch mode", CntexHeuristics.init_h_cntex_batch_mode _, CntexHeuristics.h_cntex_batch_mode _),
      ("strong simplifier", no_init, CntexHeuristics.h_strong_simplifier _),
      ("symbolic execution", no_init, SymbolicExecution.h_symbolic_execution _),
      ("contract and execute", no_init, SymbolicExecution.h_contract_and_execute _),
      ("expand tuples", no_init, h_expand_tuples _),
      ("Quantifier closing", no_init, h_quantifier_closing _),
      ("elimination", no_init, Elimination.h_elimination _),
      ("var elimination", no_init, Elimination.h_elimination_var _),
      ("use patterns", PatternHeuristic.init_h_pattern_specific _, PatternHeuristic.h_pattern_specific _),
      ("rewrite", Rewrite.init_h_rewrite _, Rewrite.h_rewrite _),
      ("unfold", Unfold.init_h_unfold _, Unfold.h_unfold _),
      ("strong unfold", Unfold.init_h_unfold _, Unfold.h_strong_unfold _),
      ("weak unfold", Unfold.init_h_unfold _, Unfold.h_weak_unfold _),
      ("PLUnfold", no_init, PLUnfold.h_plunfold _),
      ("calls concrete", Calls.init_h_calls_concrete _, Calls.h_calls_concrete _),
      ("calls nonrecursive", Calls.init_h_calls_nonrecursive _, Calls.h_calls_nonrecursive _),
      ("nonrec nowhile calls", Calls.init_h_calls_nonrecursive_nowhile _, Calls.h_calls_nonrecursive_nowhile _),
      ("flat calls", Calls.init_h_calls_flat _, Calls.h_calls_flat _),
      ("bounded calls", no_init, Calls.h_calls_bounded _),
      ("cut", Cut.init_h_cut _, Cut.h_cut _),
      ("weak cut", Cut.init_h_cut _, Cut.h_weak_cut _),
      ("nonsplitting cut", Cut.init_h_cut _, Cut.h_nonsplitting_cut _),
      ("axiom cut", Cut.init_h_axiom_cut _, Cut.h_axiom_cut _),
      ("structural induction", no_init, StructuralInduction.h_structural_induction _),
      ("axiom", no_init, PropHeuristics.h_axiom _),
      ("close axiom", no_init, PropHeuristics.h_close_axiom _),
      ("prop simplification", no_init, PropHeuristics.h_prop_simplification _),
      ("prop split", no_init, PropHeuristics.h_prop_split _),
      ("prop nonsplit rotate", no_init, PropHeuristics.h_rotate_propnonsplit _),
      ("prop split rotate", no_init, PropHeuristics.h_rotate_propsplit _),
      ("smart basic case distinction", no_init, PropHeuristics.h_basic_smart_case_distinction _),
      ("pl case distinction", no_init, CaseDistinction.h_pl_case_distinction _),
      ("dl case distinction", no_init, CaseDistinction.h_dl_case_distinction _),
      ("weakening", no_init, Weakening.h_weakening _),
      ("strong weakening", no_init, Weakening.h_strong_weakening _),
      ("subst equation", no_init, PropHeuristics.h_subst_equation _),
      ("discard quantifier", no_init, PropHeuristics.h_anyquantdiscard _),
      ("quant discard", no_init, PropHeuristics.h_quantdiscard _),
      ("quant split", no_init, PropHeuristics.h_quantsplit _),
      ("quant inst", no_init, PropHeuristics.h_quantinst _)
    ) ::: Replay.replay_heuristic

  /** The simplifier rule, applied where it changes the goal. */
  def h_simplifier(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val (treeinfo, stopp) = HeuristicSwitch.heu_switch_apply("simplifier", Some(kiv.rule.Emptyarg), None, "simplifier",
                                                             None, false, true, seq, goalinfo, devinfo)
    if (treeinfo.treeinfotree.prems == List(seq)) kiv.util.Basicfuns.fail
    val devinfo1 = devinfo.update_treeinfo(treeinfo, goalinfo.goaltreepath)
    if (stopp) devinfo1.update_devinfo_on_stop else devinfo1
  }

  /** The rule expand tuple on the first free variable of a tuple type of the goal. */
  def h_expand_tuples(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val v = seq.free.find(_.typ.tupletypep).getOrElse(kiv.util.Basicfuns.fail)
    HeuristicSwitch.heu_switch("expand tuple", Some(kiv.rule.Termarg(v)), None, "expand tuples", seq, goalinfo, devinfo)
  }

  /**
   * Instantiates a universal formula of the antecedent (all left) or an existential formula of
   * the succedent (exists right) with the first instance found by matching that closes the goal
   * (Quants.match_quant_inst_both); fails if no instance closes it. An instance already on its
   * side is not found again, so the heuristic stops.
   */
  def h_quantifier_closing(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    import kiv.rule.{Exrarg, Fmapos, Leftloc, Quants, Quanttermlist, Rightloc}
    val quantfmas = seq.ant.zipWithIndex.collect { case (phi, i) if phi.allp => (Fmapos(Leftloc, i + 1), phi, "all left") } :::
                    seq.suc.zipWithIndex.collect { case (phi, i) if phi.exp => (Fmapos(Rightloc, i + 1), phi, "exists right") }
    val (rule_name, arg) = quantfmas.iterator.flatMap { case (fpos, phi, rule_name) =>
      val (insts, closingp) = kiv.util.Basicfuns.orl(Quants.match_quant_inst_both(seq, fpos.thepos, phi, phi.vl, devinfo, Nil, true), (Nil, false))
      if (closingp && insts.nonEmpty) Some((rule_name, Exrarg(fpos, Quanttermlist(phi.vl.map(v => insts.head.subst.getOrElse(v, v))))))
      else None
    }.nextOption().getOrElse(kiv.util.Basicfuns.fail)
    HeuristicSwitch.heu_switch(rule_name, Some(arg), None, "Quantifier closing", seq, goalinfo, devinfo)
  }

  /**
   * The heuristics that the names (of heuristics or heuristic sets, in any case) stand for, among
   * heus; a name that is neither fails with a message.
   */
  def heuristic_names_arg[B, C](names: List[String], heus: List[(String, B, C)]): List[String] = {
    val known = heus.map(_._1) ::: HeuristicSets.all_heuristic_sets().map(_._1)
    val canonical = names.map(name => (name, known.find(_.equalsIgnoreCase(name))))
    val unknown = canonical.filter(_._2.isEmpty).map(_._1)
    if (unknown.nonEmpty)
      kiv.util.Basicfuns.print_error_fail(kiv.printer.Prettyprint.lformat("There are no heuristics ~{~A~^, ~}.", unknown))
    expand_heuristic_sets(canonical.flatMap(_._2)).filter(name => heus.exists(_._1 == name))
  }

  /** The names with the names of heuristic sets replaced by their members. */
  def expand_heuristic_sets(names: List[String]): List[String] =
    names.flatMap(name => HeuristicSets.all_heuristic_sets().find(_._1 == name).map(_._2).getOrElse(List(name))).distinct
}
