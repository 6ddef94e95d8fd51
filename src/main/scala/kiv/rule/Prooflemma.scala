package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

/**
 * Applying a proof lemma: the conclusion of a subproof of the current proof (given by its tree
 * path), instantiated by a substitution, is used like a lemma. A subproof above the goal itself
 * cannot be used, nor one whose goal has VD induction hypotheses (whose predicate variables mean
 * the predicates of their VD induction steps, see VDInduction).
 */
object Prooflemma {

  private def lemma_of(devinfo: Devinfo, path: List[Int]): Seq = devinfo.devinfoctree.tree_select(Treepath(path)).concl

  def apply_proof_lemma_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(if (devinfo.devinfoctree.seqp) Notestres else Oktestres, Notestres)

  def apply_proof_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (!arg.prooflemmaargp()) Notestres
    else orl({
      val path = arg.thetreepath
      val goalpath = devinfo.devinfoctree.treepath_to_prem(devinfo.devinfosysinfo.currentgoal).thetreepath
      lemma_of(devinfo, path)
      if (goalpath.startsWith(path) || lemma_of(devinfo, path).get_vdindhyps(goalinfo).nonEmpty) Notestres else Oktestres
    }, Notestres)

  /**
   * Asks for the subproof (any node of the current proof that is not the goal or above it, whose
   * goal has no VD induction hypotheses) and the substitution of its conclusion's free variables
   * (instances matching the goal are offered).
   */
  def apply_proof_lemma_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val ctree = devinfo.devinfoctree
    val goalpath = ctree.treepath_to_prem(devinfo.devinfosysinfo.currentgoal).thetreepath
    def nodes(t: Tree, path: List[Int]): List[(List[Int], Seq)] =
      (if (goalpath.startsWith(path) || t.concl.get_vdindhyps(goalinfo).nonEmpty) Nil else List((path, t.concl))) :::
        (if (t.seqp) Nil else t.subtr.zipWithIndex.flatMap { case (st, i) => nodes(st, path :+ (i + 1)) })
    val cands = nodes(ctree, Nil)
    if (cands.isEmpty) throw Typeerror(List("No subproof to use as a lemma"))
    val (pos, _) = kiv.gui.OutputFunctions.print_buttonlist("apply proof lemma", "Which subproof?",
      cands.map { case (path, concl) => "[" + path.mkString(",") + "]: " + kiv.printer.Prettyprint.xpp(concl) })
    val (path, lemma) = cands(pos - 1)
    val subst = Rewritelemma.complete_substs_and_get_match_lemma_input(lemma.free, Nil, "proof lemma", lemma, false, seq.free,
                                                                      seq, lemma.free, goalinfo, devinfo, "apply proof lemma")
    apply_proof_lemma_rule_arg(seq, goalinfo, testres, devinfo, Prooflemmaarg(path, subst))
  }

  def apply_proof_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!arg.prooflemmaargp()) throw Typeerror(List("apply proof lemma needs the path of the subproof"))
    val path = arg.thetreepath
    val lemma = lemma_of(devinfo, path)
    if (lemma.get_vdindhyps(goalinfo).nonEmpty) throw Typeerror(List("A subproof whose goal has VD induction hypotheses is no lemma"))
    val subst = arg.substlist
    val ilemma = lemma.inst_seq_intern_init(subst.suvarlist.zip(subst.sutermlist).toMap, Map.empty, false)
    Lemma.apply_lemma_seq("apply proof lemma", seq, goalinfo, testres, lemma, ilemma, Goalinfo.prooflemma_goalinfo(path), false, arg)
  }
}
