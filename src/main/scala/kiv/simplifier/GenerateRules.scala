/*
 * Computes differences and unions of lists of sequents that carry feature lists, and uses them to
 * find which simplifier and forward rules were added or removed between old and new lemma bases.
 * Entries with the same sequent are merged by their features rather than treated as whole
 * elements. So a sequent can stay in a result with only part of its features. The fold at the end
 * walks a list of old/new base pairs and appends each pair's differences to running accumulators.
 */
package kiv.simplifier

import scala.annotation.tailrec

import kiv.lemmabase._
import kiv.proof.Seq
import kiv.spec.SpecFct
import kiv.util.Primitive._

object GenerateRules {

  /**
   * Keeps each new entry whose sequent is absent from oldswf. If the sequent is present, the entry
   * keeps only the features the first old entry with that sequent lacks, and is dropped if none
   * remain. Example: new (s,[a,b]) against old (s,[b]) gives (s,[a]).
   */
  def detdifference_swf(newswf: List[SeqWithFeatures], oldswf: List[SeqWithFeatures]): List[SeqWithFeatures] = {
    if (oldswf.isEmpty) return newswf
    newswf flatMap (x =>
      oldswf.find(old => old.seq == x.seq) match {
        case None => List(x)
        case Some(sameseqold) => {
          val newfeatures = detdifference(x.features, sameseqold.features)
          if (!newfeatures.isEmpty) List(SeqWithFeatures(x.seq, newfeatures)) else Nil
        }
      }
      )
  }

  /**
   * span stops at the first entry whose sequent equals seq. The result is that entry plus the list
   * without it, with the other entries in their original order. Returns None if no entry matches.
   */
  def findandremove_swf(seq : Seq, swflist : List[SeqWithFeatures]) : Option[(SeqWithFeatures, List[SeqWithFeatures])] =
    swflist.span(_.seq != seq) match {case (li1, li2) =>
      if (li2.isEmpty) None else Some(li2.head, li1:::li2.tail)
    }

  /**
   * Not tail recursive, so recursion depth equals the length of newswf. Each new entry is merged
   * with the first old entry of the same sequent, and that old entry is removed so it is not
   * emitted again. Old entries that were never matched come out at the end, returned whole once
   * newswf runs out.
   */
  def detunion_swf(newswf: List[SeqWithFeatures], oldswf: List[SeqWithFeatures]): List[SeqWithFeatures] = {
      if (oldswf.isEmpty) return newswf
      if (newswf.isEmpty) return oldswf
      findandremove_swf(newswf.head.seq, oldswf) match {
        case None => newswf.head :: detunion_swf(newswf.tail, oldswf)
        case Some((sameseqold, removedoldswf)) => {
          new SeqWithFeatures(sameseqold.seq, detunion(newswf.head.features, sameseqold.features)) :: detunion_swf(newswf.tail, removedoldswf)
        }
      }
  }
  /**
   * Differences are computed only within each old/new base pair and appended to the accumulators.
   * A rule that moves from one base to another can therefore appear in both the add and the delete
   * lists. Hidden rules are looked up per spec and instance name before the rules of both bases
   * are read with the same configs.
   */
  @tailrec
  def adjust_global_sysinfo_simpstuff_diffrules(diff_bases : List[(String,String, Lemmabase, Lemmabase)],
                                                add_simps: List[SeqWithFeatures], del_simps : List[SeqWithFeatures],
                                                add_forws : List[Seq], del_forws : List[Seq],
                                                configs : List[(String, List[List[String]])],
                                                hiddensimprules : List[List[String]])
  : (List[SeqWithFeatures], List[SeqWithFeatures], List[Seq], List[Seq]) = diff_bases match {
    case Nil => (add_simps, del_simps, add_forws, del_forws)
    case (specname, instname, oldbase, newbase)::rest => {
      val (hide,hidden) = SpecFct.get_hiddens_for_specbase(specname,instname, hiddensimprules)
      val oldsimps = oldbase.get_simprules_base_config(configs, hide, hidden)
                            .map (_.thelemmawithglobalsimpfeatures)
      val newsimps = newbase.get_simprules_base_config(configs, hide, hidden)
                            .map(_.thelemmawithglobalsimpfeatures)
      val oldforws = oldbase.get_forwardrules_base_config(configs).map(_.thelemma)
      val newforws = newbase.get_forwardrules_base_config(configs).map(_.thelemma)
      adjust_global_sysinfo_simpstuff_diffrules(rest,
                                                add_simps:::detdifference_swf(newsimps,oldsimps),
                                                del_simps:::detdifference_swf(oldsimps,newsimps),
                                                add_forws:::detdifference(newforws,oldforws),
                                                del_forws:::detdifference(oldforws,newforws),
                                                configs, hiddensimprules)
    }
  }
}
