package kiv.simplifier

import kiv.rewrite.{MtermFct, Simpllist}
import scala.language.implicitConversions

/** Building the simplifier rules of a list of lemmas. */
case class SeqWithFeaturesList(seqwithfeatureslist: List[SeqWithFeatures]) {
  /**
   * The rule list of all lemmas: associativity and commutativity laws go into the ACI list, all
   * others are inserted as rules. Returns the lemmas that are no legal simplifier rules, too.
   */
  def generate_simplifierrules: (Simpllist, List[SeqWithFeatures]) = {
    val (acilist, rest) = MtermFct.create_acilist(seqwithfeatureslist)
    Simpllist.null_simpllist.copy(acilist = acilist).generate_simplifierrules_h(true, rest)
  }

  def generate_all_simplify_rules: Simpllist = generate_simplifierrules._1
}

object SeqWithFeaturesList {
  implicit def toSeqWithFeaturesList(seqwithfeatureslist: List[SeqWithFeatures]): SeqWithFeaturesList =
    new SeqWithFeaturesList(seqwithfeatureslist)
}
