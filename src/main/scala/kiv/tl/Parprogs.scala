package kiv.tl

import kiv.util.Hashval

/**
 * The lemmas of the interleaving of programs. No file gives such a lemma in the pattern syntax
 * yet (the interleavings of Nfpar have their own groups), so the groups are empty; Tlall and
 * TLToplevel only join them with the groups of the other parts.
 */
object Parprogs {

  val par_context_splits: List[Tlrule[Tlseq, Tlseq]] = Nil
  val par_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val par_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  val par_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  val par_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val par_first_lems: List[Strategy[Tlseq, Tlseq]] = Nil
  val par_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val par_lems: List[Strategy[Tlseq, Tlseq]] = Nil

  /** The two sides of a (fair) interleaving change places, as "vl-nfilv com" of Nfpar does for \||nf. */
  val par_ilv_com0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = OperatorFct.primr_mlem("ilv com",
    kiv.parser.Parse.parse_patexpr("[: $vl2 | $alpha1 \\|| $alpha2] <-> [: $vl2 | $alpha2 \\|| $alpha1]"))
  val par_ilv_com: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(par_ilv_com0)
}
