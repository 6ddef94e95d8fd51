package kiv.lemmabase

import kiv.expr.{Ap, Expr, Xov}
import kiv.expr.FormulaPattern.{Con, Dis, Eq, Equiv, Imp, Neg}
import kiv.instantiation.Unify
import kiv.proof.Seq
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.orl

/**
 * The variants of a lemma's sequent: reduced (its propositional structure made formulas of the
 * sequent without case splits), its clauses (conjunctive normal form, one sequent each), and the
 * critical pairs of it and another lemma, both read as rewrite rules (l = r or l <-> r).
 */
object LemmaVariants {

  /** The parts of a formula of the antecedent (ant) or succedent, without case splits. */
  private def reduce_fma(phi: Expr, ant: Boolean): (List[Expr], List[Expr]) = phi match {
    case Con(a, b) if ant => join(reduce_fma(a, true), reduce_fma(b, true))
    case Dis(a, b) if !ant => join(reduce_fma(a, false), reduce_fma(b, false))
    case Imp(a, b) if !ant => join(reduce_fma(a, true), reduce_fma(b, false))
    case Neg(a) => reduce_fma(a, !ant)
    case _ => if (ant) (List(phi), Nil) else (Nil, List(phi))
  }

  private def join(p1: (List[Expr], List[Expr]), p2: (List[Expr], List[Expr])): (List[Expr], List[Expr]) =
    (p1._1 ::: p2._1, p1._2 ::: p2._2)

  /** The sequent with conjunctions left, disjunctions and implications right and negations reduced. */
  def reduce_seq(seq: Seq): Seq = {
    val parts = seq.ant.map(reduce_fma(_, true)) ::: seq.suc.map(reduce_fma(_, false))
    Seq(parts.flatMap(_._1).distinct, parts.flatMap(_._2).distinct)
  }

  /**
   * The clauses of the sequent: the sequents without propositional connectives whose conjunction
   * is equivalent to it; clauses that are axioms (a formula on both sides) are left out.
   */
  def cnf_seqs(seq: Seq): List[Seq] = {
    def split(ant: List[Expr], suc: List[Expr], atoms: Seq): List[Seq] = (ant, suc) match {
      case (phi :: rest, _) => phi match {
        case Con(a, b) => split(a :: b :: rest, suc, atoms)
        case Dis(a, b) => split(a :: rest, suc, atoms) ::: split(b :: rest, suc, atoms)
        case Imp(a, b) => split(rest, a :: suc, atoms) ::: split(b :: rest, suc, atoms)
        case Equiv(a, b) => split(a :: b :: rest, suc, atoms) ::: split(rest, a :: b :: suc, atoms)
        case Neg(a) => split(rest, a :: suc, atoms)
        case _ => split(rest, suc, Seq(atoms.ant :+ phi, atoms.suc))
      }
      case (Nil, phi :: rest) => phi match {
        case Dis(a, b) => split(Nil, a :: b :: rest, atoms)
        case Con(a, b) => split(Nil, a :: rest, atoms) ::: split(Nil, b :: rest, atoms)
        case Imp(a, b) => split(List(a), b :: rest, atoms)
        case Equiv(a, b) => split(List(a), b :: rest, atoms) ::: split(List(b), a :: rest, atoms)
        case Neg(a) => split(List(a), rest, atoms)
        case _ => split(Nil, rest, Seq(atoms.ant, atoms.suc :+ phi))
      }
      case (Nil, Nil) =>
        val clause = Seq(atoms.ant.distinct, atoms.suc.distinct)
        if (clause.ant.exists(clause.suc.contains(_))) Nil else List(clause)
    }
    split(seq.ant, seq.suc, Seq.null_seq).distinct
  }

  /** The sides of a rewrite rule: the sequent's one succedent formula as l = r or l <-> r. */
  private def rule_sides(seq: Seq): Option[(Expr, Expr)] = seq.suc match {
    case List(Eq(l, r)) => Some((l, r))
    case List(Equiv(l, r)) => Some((l, r))
    case _ => None
  }

  /** The unifier applied until no bound variable is left in the terms it binds. */
  private def solved(unifier: List[(Xov, Expr)]): Map[Xov, Expr] =
    Iterator.iterate(unifier.toMap)(m => m.map { case (x, t) => (x, t.inst(m, Map(), false, false)) })
      .take(unifier.length + 1).toList.last

  /** The subterms of the term that are no variables, each with the term that puts a new term in its place. */
  private def positions(t: Expr): List[(Expr, Expr => Expr)] = t match {
    case Ap(f, args) =>
      (t, (u: Expr) => u) :: args.indices.toList.flatMap(i =>
        positions(args(i)).map { case (s, put) => (s, (u: Expr) => Ap(f, args.updated(i, put(u)))) })
    case _ => Nil
  }

  /**
   * The critical pairs of the rewrite rules of seq1 and seq2: where the left side of seq2 unifies
   * with a subterm of the left side of seq1, the two results of rewriting the instance, under the
   * antecedents of both. The variables of seq2 are renamed apart first.
   */
  def critical_pairs(seq1: Seq, seq2: Seq): List[Seq] = (rule_sides(seq1), rule_sides(seq2)) match {
    case (Some((l1, r1)), Some(_)) =>
      val vars1 = (seq1.ant ::: seq1.suc).flatMap(_.free).distinct
      val vars2 = (seq2.ant ::: seq2.suc).flatMap(_.free).distinct
      val newvars = DefNewSig.new_xov_list(vars2, vars2, vars1 ::: vars2, false)
      val ren: Map[Xov, Expr] = vars2.zip(newvars).toMap
      val seq2r = Seq(seq2.ant.map(_.inst(ren, Map(), false, false)), seq2.suc.map(_.inst(ren, Map(), false, false)))
      val (l2, r2) = rule_sides(seq2r).get
      positions(l1).flatMap { case (s, put) =>
        orl({
          val sigma = solved(l2.unify(s, vars1 ::: newvars))
          def inst(e: Expr) = e.inst(sigma, Map(), false, false)
          val (left, right) = (inst(put(r2)), inst(r1))
          if (left == right) Nil
          else List(Seq((seq1.ant ::: seq2r.ant).map(inst).distinct,
                        List(if (left.fmap) Equiv(left, right) else Eq(left, right))))
        }, Nil)
      }.distinct
    case _ => Nil
  }
}
