package kiv.rewrite

import kiv.expr.{Expr, Op}
import kiv.proof.Seq
import kiv.util.KivType

/**
 * The forward rules, indexed by the predicate (or equality) of the literal that triggers them,
 * separately for literals in the antecedent and in the succedent. fwseqs are the lemmas they
 * come from.
 */
case class Forwardrules(fpredant: Map[Op, Cont], fpredsuc: Map[Op, Cont], fwseqs: List[Seq]) extends KivType {
  /** Always returns true, whatever installation did. */
  def maybe_install_forward_functions: Boolean = {
    InstallCode.maybe_install_forward_functions(this)
    true
  }

  /** The forward rules after adding and deleting lemmas. */
  def gen_forwardrules(add: List[Seq], del: List[Seq], assocfcts: List[Op], commfcts: List[Op]): Forwardrules = {
    val kept = fwseqs.filterNot(del.contains(_))
    val all = kept ::: add.filterNot(kept.contains(_))
    all.foldLeft(Forwardrules.null_forwardrules)((fr, seq) =>
      try fr.insert_forwardrule(seq, assocfcts) catch { case kiv.util.Failure => fr.copy(fwseqs = fr.fwseqs :+ seq) })
  }

  /** Inserts the lemma as forward rule for each literal of its antecedent (and negated literal of its succedent). */
  def insert_forwardrule(seq: Seq, afcts: List[Op]): Forwardrules = ???

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_rawstring("** SOME FORWARD RULES **", pos)
}

object Forwardrules {
  val null_forwardrules = Forwardrules(Map.empty, Map.empty, Nil)
}
