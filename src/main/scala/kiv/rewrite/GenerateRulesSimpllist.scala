package kiv.rewrite

import kiv.simplifier.SeqWithFeatures

trait GenerateRulesSimpllist { self: Simpllist =>
  /** The rule list after adding and deleting lemmas; newsimps are all lemmas, used when the list must be rebuilt. */
  def regenerate_all_simplify_rules(toadd: List[SeqWithFeatures], todel: List[SeqWithFeatures],
                                    newsimps: List[SeqWithFeatures]): Simpllist =
    regenerate_simplifierrules(toadd, todel, newsimps)._1
}
