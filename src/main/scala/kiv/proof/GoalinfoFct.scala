package kiv.proof

import kiv.lemmabase.{Assertionschanged, Validstate}

/** Functions on the goalinfos of a proof's premises. */
object GoalinfoFct {
  /** Heuristic name recorded for steps done by the user. */
  val interactive_heu: String = "Interactive"
  /** Heuristic name recorded for steps done by the system itself. */
  val system_heu: String = "System"
  /** Prefix of the names under which statistic infos are kept in the local heuristic infos. */
  val statistic_prefix: String = "statistic "

  /** The goalinfos numbered consecutively from n (goal numbers as shown to the user). */
  def set_outgoalnos(ginfos: List[Goalinfo], n: Int): List[Goalinfo] =
    ginfos.zipWithIndex.map { case (gi, i) => gi.setGoalno(n + i) }

  /** The goalinfos numbered consecutively from n. */
  def mark_goals(n: Int, ginfos: List[Goalinfo]): List[Goalinfo] = set_outgoalnos(ginfos, n)

  /** Whether no goal is open: every premise is closed by a lemma. */
  def proof_finishedp(ginfos: List[Goalinfo]): Boolean =
    ginfos.forall(gi => gi.goaltype == Lemmagoaltype || gi.goaltype == Speclemmagoaltype)

  /** The goalinfos of a rule step's new goals, each reset as a goal starts (see set_initial_goalinfo). */
  def update_initial_goalinfos(infos: List[Goalinfo]): List[Goalinfo] = infos.map(_.set_initial_goalinfo)

  /**
   * The goalinfos fitted to the premises after simplification: the formula infos of a main goal
   * match its sequent's formulas (infos of removed formulas dropped from the front, new formulas
   * get default infos there).
   */
  def update_new_goalinfos(rule_name: String, seqs: List[Seq], infos: List[Goalinfo]): List[Goalinfo] =
    seqs.zip(infos).map { case (seq, gi) => kiv.rule.RuleGenerator.fit_prems(List(seq), gi).head } ::: infos.drop(seqs.length)

  /**
   * Each new goal gets the path of the step it comes from, extended by the path of its premise in
   * the step's tree (whose premises may lie deeper, below the simplification of the rule's premises).
   */
  def set_treepaths_in_goalinfos(oldpath: Treepath, steptree: Tree, infos: List[Goalinfo]): List[Goalinfo] =
    infos.zipWithIndex.map { case (gi, i) => gi.setGoaltreepath(Treepath(oldpath.thetreepath ::: steptree.treepath_to_prem(i + 1).thetreepath)) }

  /** The validity of a lemma whose proof used assertions of the labels that changed. */
  def add_to_assertionschanged_h[A](labels: List[A], validity: List[Validstate]): List[Validstate] = {
    val names = labels.map(_.toString)
    // An existing entry is merged rather than a second one added.
    validity.indexWhere(_.isInstanceOf[Assertionschanged]) match {
      case -1 => Assertionschanged(names.distinct) :: validity
      case i =>
        val old = validity(i).asInstanceOf[Assertionschanged].changedlabels
        validity.updated(i, Assertionschanged(kiv.util.Primitive.detunion(names, old)))
    }
  }
}
