/*
 * Mixed into Datasimpstuff, this rebuilds simplifier data after simp rules change. The pair of
 * easy rules is updated incrementally from the rules derived from the added and deleted sequents.
 * The simplify rule list is either regenerated from the current list or generated afresh. The
 * selector table and forward rules carry over unchanged, and the fourth constructor argument is
 * set to None.
 */
package kiv.simplifier

import kiv.expr._
import kiv.instantiation.QuantInst.get_rules
import kiv.simplifier.SeqWithFeaturesList.toSeqWithFeaturesList
import kiv.util.Primitive._

trait GenerateRulesDatasimpstuff {self: Datasimpstuff =>

  //Rebuilds the simplifier data from the added and deleted simp rules
  def remake_simpstuff(toaddsimplems : List[SeqWithFeatures], todelsimplems : List[SeqWithFeatures],
                       newsimplems : List[SeqWithFeatures], less_preds : List[Op]) : Datasimpstuff = {
    val oldsimplli = dsimplist; val svt = selvt; val fwrules = forwardrules

    val to_add_easyrules = get_rules(less_preds, toaddsimplems map (_.seq))
    val to_del_easyrules = get_rules(less_preds, todelsimplems map (_.seq))
    val old_easys = deasyrules
    // For each component of the pair the result is added ∪ (old − deleted): deletions are applied
    // first, so a rule that is both deleted and added stays in.
    val new_easys = (detunion(to_add_easyrules._1, detdifference(old_easys._1, to_del_easyrules._1)),
                     detunion(to_add_easyrules._2, detdifference(old_easys._2, to_del_easyrules._2)))
    
    // With an existing list, the old list is regenerated from the add, delete and full new lists.
    // Otherwise only toaddsimplems is used, and the delete and full lists play no part.
    if (!oldsimplli.nosimpllistp)
      new Datasimpstuff(oldsimplli.regenerate_all_simplify_rules(toaddsimplems, todelsimplems, newsimplems), svt, fwrules, None, new_easys)
    else{
      val newsimpli = toaddsimplems.generate_all_simplify_rules
      new Datasimpstuff(newsimpli, svt, fwrules, None, new_easys)
    }   
  }
}
