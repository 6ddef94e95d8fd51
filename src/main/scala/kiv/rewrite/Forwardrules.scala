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

  /**
   * Inserts the lemma as forward rule, triggered by the first literal of its antecedent: when that
   * literal (an equation or predicate) occurs in the antecedent and the other antecedent literals
   * hold as side conditions, the disjunction of the succedent is added. The other antecedent
   * formulas are conditions. Fails for lemmas without antecedent literal.
   */
  def insert_forwardrule(seq: Seq, afcts: List[Op]): Forwardrules = {
    val (literals, others) = seq.ant.partition(phi => phi.eqp || phi.predp)
    if (literals.isEmpty) throw kiv.util.Basicfuns.fail
    val trigger = literals.head
    val sidelits = literals.tail
    val fwfma = kiv.expr.FormulaFct.mkrawdisjunction(seq.suc)
    val trigvars = trigger.free
    val extravars = seq.vars.filterNot(v => trigvars.exists(_ eq v))
    val sideconds = SideConds(sidelits.filter(_.eqp), sidelits.filterNot(_.eqp), Nil, Nil)
    val fwsimp = kiv.simplifier.Forwardsimpl(sideconds, others, fwfma, Nil, Nil, Nil,
                                             kiv.simplifier.Csimpforward(seq), extravars)
    val (prd0, args, _) = trigger.split_ap_flat
    val prd = prd0.rawop.asInstanceOf[Op]
    val itys = prd0.inst._2
    val old = fpredant.get(prd)
    val cont =
      if (itys.nonEmpty) {
        val tc = old.getOrElse(Mtypecont(Map.empty, Nil))
        if (!tc.mtypecontp) throw kiv.util.Typeerror(List("insert_forwardrule: non typecont for polymorphic predicate"))
        MtermBasic.mins_tycont(false, tc.asInstanceOf[Mtypecont], itys, args, fwsimp, (Nil, Nil), (Nil, Nil), afcts, Nil, false)
      } else
        MtermBasic.mins_cont(false, old.getOrElse(if (args.isEmpty) Simplcont(Nil) else Mtermcont(MtermFct.create_new_empty_mterm())),
                             args, fwsimp, (Nil, Nil), (Nil, Nil), afcts, Nil, false)
    copy(fpredant = fpredant + (prd -> cont), fwseqs = fwseqs :+ seq)
  }

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_rawstring("** SOME FORWARD RULES **", pos)
}

object Forwardrules {
  val null_forwardrules = Forwardrules(Map.empty, Map.empty, Nil)
}
