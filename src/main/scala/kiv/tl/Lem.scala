package kiv.tl

import kiv.expr.Expr
import kiv.lemmabase.{Lemmainfo0, Speclemmabase}
import kiv.signature.GlobalSig.true_op
import kiv.util.Basicfuns.{fail, orl}
import Genrule.{r_make, r_path_empty}

/**
 * Rewriting of temporal formulas with the lemmas of the specifications. The rewrite rules of
 * the lemmas are made once per unit (primlems_specbase, stored as datalemmas of the unit's
 * data) with Param.primr_rw.
 */
object Lem {

  /** The rewrite rules of the current unit. */
  private def datalemmas(state: Tlstate[Tlseq]): List[Primtlrule[Tlseq, Tlseq, Param.InstandRXvl]] =
    state.st_devinfo.devinfosysinfo.sysdatas.datalemmas

  /** Every rule of rules that applies to the formula, as an alternative of its own. */
  private def rewrite_options(rules: List[Primtlrule[Tlseq, Tlseq, Param.InstandRXvl]],
                              state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val opts = rules.flatMap(rule =>
      orl({ val rulearg = rule.primr_testfunc(state)
            List((rule.primr_name, () => rule.primr_appfunc(state, rulearg))) },
          Nil))
    if (opts.isEmpty) fail
    opts
  }

  /** Rewriting the formula with a rewrite lemma. */
  val lem_rewrite: Tlrule[Tlseq, Tlseq] = r_make("rewrite", (state: Tlstate[Tlseq]) => lem_rewrite_tst(state))
  def lem_rewrite_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] =
    rewrite_options(datalemmas(state), state)

  /** Rewriting at the selected position. */
  val lem_rewrite_ctxt: Tlrule[Tlseq, Tlseq] = r_make("rewrite ctxt", (state: Tlstate[Tlseq]) => lem_rewrite_ctxt_tst(state))
  def lem_rewrite_ctxt_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] =
    r_path_empty(lem_rewrite).r_func(state)

  /**
   * Applying a lemma the user gives at the selected position: the lemma named by an apply-lemma
   * argument, else any lemma that applies.
   */
  val lem_apply_lemma: Tlrule[Tlseq, Tlseq] = r_make("apply lemma", (state: Tlstate[Tlseq]) => lem_apply_lemma_tst(state))
  def lem_apply_lemma_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    if (state.st_path.nonEmpty) fail
    val arg = state.st_thearg
    val rules = datalemmas(state)
    rewrite_options(if (arg.applylemmaargp) rules.filter(_.primr_name == arg.applylemmaname) else rules, state)
  }

  /**
   * The rewrite rule of a lemma "|- phi1 <-> phi2" (phi1 to phi2) or "|- phi" (phi to true) whose
   * left side is a temporal formula, not one of predicate logic; lemmas marked "norw" are not
   * used for rewriting (as in the simplifier's rewrite rules).
   */
  private def primlem(linfo: Lemmainfo0): List[Primtlrule[Tlseq, Tlseq, Param.InstandRXvl]] =
    orl({
      if (!linfo.lemmagoal.seqgoalp || linfo.simpfeatures.contains("norw")) fail
      val seq = linfo.thelemma
      if (seq.ant.nonEmpty || seq.suc.length != 1) fail
      val phi = seq.suc.head
      val (left, right): (Expr, Expr) = if (phi.equivp) (phi.fma1, phi.fma2) else (phi, true_op)
      if (left.plfmap()) fail
      List(Param.primr_rw(linfo.lemmaname, left, right))
    }, Nil)

  /**
   * The rewrite rules made from the temporal lemmas of a specification.
   */
  def primlems_specbase(specbase: Speclemmabase): List[Primtlrule[Tlseq, Tlseq, Param.InstandRXvl]] =
    specbase.speclbbases.flatMap(ib => ib.instlbbase.thelemmas.flatMap(primlem))
}
