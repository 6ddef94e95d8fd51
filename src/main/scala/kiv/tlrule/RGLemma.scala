package kiv.tlrule

import kiv.expr.{Expr, Xov}
import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.prog.Call
import kiv.proof.{Goalinfo, Seq}

/** Rely-guarantee lemmas about procedure calls. */
object RGLemma {
  /**
   * The lemmas (with their specification and instance, None for the current lemma base) that are
   * rely-guarantee lemmas for the call; diap selects the diamond (total correctness) lemmas.
   */
  def getRgLemmaForCall(call: Call, devinfo: Devinfo, diap: Boolean): List[(Lemmainfo0, Option[(String, String)])] = ???

  /** Whether the lemma is a rely-guarantee lemma for the call. */
  def isRgCallLemma(call: Call, lemmainfo: Lemmainfo0, specinst: Option[(String, String)], diap: Boolean): Boolean = ???

  /** The instance of the lemma for the call in the goal (asks the user if it is not unique). */
  def rg_lemma_find_inst(lemmaname: String, lemseq: Seq, seq: Seq, call: Call, devinfo: Devinfo, goalinfo: Goalinfo,
                         vl: List[Xov], rulename: String): Instlist = ???

  /** A lemma about the call in dynamic logic turned into a rely-guarantee lemma (preconditions, formula). */
  def dl_to_rg_lemma(pres: List[Expr], phi: Expr, seq: Seq, specvars: List[Xov]): (List[Expr], Expr) = ???

  /** The strongest reflexive and transitive relation that contains both relations (rely and guarantee steps). */
  def strongest_reflexive_transitive_union(rely: Expr, guar: Expr): Expr = ???
}
