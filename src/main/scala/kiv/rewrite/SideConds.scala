package kiv.rewrite

import kiv.expr.Expr
import kiv.simplifier.{Structseq, StructseqWithFmainfos}
import kiv.util.KivType

/**
 * The side conditions of a rule (or the literals of a sequent): equations and predicates that
 * must hold (antecedent) or fail (succedent).
 */
case class SideConds(anteq: List[Expr], antpred: List[Expr] = Nil, suceq: List[Expr] = Nil, sucpred: List[Expr] = Nil) extends KivType {
  /** Both conditions together; the prefix comes first in each part. */
  def :::(prefix: SideConds): SideConds =
    SideConds(prefix.anteq ::: anteq, prefix.antpred ::: antpred, prefix.suceq ::: suceq, prefix.sucpred ::: sucpred)

  def isEmpty: Boolean = anteq.isEmpty && antpred.isEmpty && suceq.isEmpty && sucpred.isEmpty
}

object SideConds {
  val empty = SideConds(Nil, Nil, Nil, Nil)

  /** The literals (equations and predicates) of a structured sequent. */
  def from(strseq: Structseq): SideConds = SideConds(strseq.anteqs, strseq.antpreds, strseq.suceqs, strseq.sucpreds)
  def from(strseq: StructseqWithFmainfos): SideConds =
    SideConds(strseq.anteqfmas, strseq.antpredfmas, strseq.suceqfmas, strseq.sucpredfmas)
}
