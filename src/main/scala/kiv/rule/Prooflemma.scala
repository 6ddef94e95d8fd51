package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Treepath}
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

/**
 * Applying a proof lemma: the conclusion of a subproof of the current proof (given by its tree
 * path), instantiated by a substitution, is used like a lemma. A subproof above the goal itself
 * cannot be used.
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
      if (goalpath.startsWith(path)) Notestres else Oktestres
    }, Notestres)

  /** Asks for the subproof and the substitution. */
  def apply_proof_lemma_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???

  def apply_proof_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!arg.prooflemmaargp()) throw Typeerror(List("apply proof lemma needs the path of the subproof"))
    val path = arg.thetreepath
    val lemma = lemma_of(devinfo, path)
    val subst = arg.substlist
    val ilemma = lemma.inst_seq_intern_init(subst.suvarlist.zip(subst.sutermlist).toMap, Map.empty, false)
    Lemma.apply_lemma_seq("apply proof lemma", seq, goalinfo, testres, lemma, ilemma, Goalinfo.prooflemma_goalinfo(path), false, arg)
  }
}
