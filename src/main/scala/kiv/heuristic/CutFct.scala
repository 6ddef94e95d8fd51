package kiv.heuristic

import kiv.expr.Type
import kiv.lemmabase.{Lemmabase, LemmainfoList, Speclemmabase, SpeclemmabaseList}

/** Generation of the cut rules of the cut heuristic. */
object CutFct {
  /**
   * The cut rules, by the type of the terms they match, from the cut lemmas of the specification
   * lemma bases and, with withbasep, those of the base (cut and local cut lemmas).
   */
  def gen_cutrules(base: Lemmabase, sub_bases: List[Speclemmabase], withbasep: Boolean): List[(Type, List[Cutrule])] = {
    import SpeclemmabaseList.toSpeclemmabaseList
    import LemmainfoList.toLemmainfoList
    val baselems = if (withbasep) base.theseqlemmas.filter(l => l.is_cutrule || l.is_localcutrule) else Nil
    val speclems = sub_bases.get_all_seqlinfos_from_specbases.filter(_.is_cutrule)
    (baselems ::: speclems).gen_cutrules_lemmainfos
  }
}
