package kiv.mvmatch

import kiv.proof.{Seq, SeqOrPatSeq}

/**
 * Pattern of a sequent: the formula list patterns of antecedent and succedent (formulas and
 * formula list meta variables).
 */
case class PatSeq(patant: List[Pat[Any]], patsuc: List[Pat[Any]]) extends Pat[Seq] with SeqOrPatSeq

object PatSeq {
  private def flmv(name: String): Flmv = kiv.signature.GlobalSig.add_cached_entry(Flmv(Symbol("$" + name)))
  /** Gamma |- Delta, for the formula list meta variables Gamma and Delta. */
  lazy val pat_Gammamv_fol_Deltamv: PatSeq = PatSeq(List(flmv("Gamma")), List(flmv("Delta")))
  lazy val pat_Gamma0mv_fol_Delta0mv: PatSeq = PatSeq(List(flmv("Gamma0")), List(flmv("Delta0")))
}
