package kiv.command

import kiv.gui.DialogFct

/**
 * The named sets of heuristics a user can select (and name in the config file): for predicate
 * logic, dynamic logic and temporal logic goals, and the basic rules.
 */
object HeuristicSets {
  // The heuristics named by the verification and counter-example sets of Counterexample.
  def plgoals_heuristics: List[String] =
    List("simplifier", "elimination", "Quantifier closing", "use patterns", "rewrite", "pl case distinction", "strong weakening")
  def dlgoals_heuristics: List[String] =
    List("symbolic execution", "calls nonrecursive", "calls concrete", "simplifier", "use patterns", "unfold", "elimination",
      "rewrite", "dl case distinction", "strong unfold")
  def tlgoals_heuristics: List[String] = List("symbolic execution", "simplifier", "elimination", "use patterns")
  def basicrules_heuristics: List[String] = List("simplifier", "prop simplification", "weakening")

  /** the heuristic sets with their names */
  def all_heuristic_sets(): List[(String, List[String])] =
    List(("PL Heuristics", plgoals_heuristics), ("DL Heuristics", dlgoals_heuristics),
      ("TL Heuristics", tlgoals_heuristics), ("Basic rules", basicrules_heuristics))

  /** The name of the set that the heuristics form: a named set, "none" or "user defined". */
  def heuristic_set_name(names: List[String]): String =
    if (names.isEmpty) "none"
    else all_heuristic_sets().find(_._2 == names).map(_._1).getOrElse("user defined")

  /** Tells the dialog whether heuristics are on and which set is selected. */
  def dialog_send_heuristics(enabledp: Boolean, setname: String): Unit =
    DialogFct.write_status((if (enabledp) "Heuristics: " else "Heuristics (off): ") + setname)
}
