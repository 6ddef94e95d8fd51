/*
 * Compares, for each checked lemma, the simplifier, elimination and forward rules its proof used
 * with the rules among the spec theorems held in this list. It also reports proofs that used
 * hidden simplifier rules. Used rule goals that no spec rule provides are split into goals that
 * are still spec theorems (reported as remaining) and goals that are not (missing, whose lemma
 * names are returned for invalidation). Both checks render their findings with
 * CheckProofs.check_result_to_string.
 */
package kiv.command

import kiv.lemmabase.{Lemmagoal, Seqgoal, Lemmainfo0, LemmainfoList}
import kiv.util.{Basicfuns, Primitive, ListFct, StringFct}
import kiv.command.CheckProofs.check_result_to_string


trait CheckProofsLemmainfoList { this : LemmainfoList =>

  /**
   * The receiver holds the spec sequent theorems. The result is (no remaining rules, missing lemma
   * names, missing report, remaining report).
   */
  def check_proofs_seqs(linfosandprops:List[(Lemmainfo0,List[List[Lemmagoal]])]):(Boolean,List[String],String,String) ={
    val spec_seq_goals = lemmainfolist.map(_.lemmagoal)
    // Rule goals are wrapped as Seqgoal of the lemma's sequent so that they compare equal with the
    // goals in the used lists.
    val spec_simp_goals = lemmainfolist.flatMap(li => if(li.is_simprule) Some(Seqgoal(li.thelemma)) else None )
    val spec_elim_goals = lemmainfolist.flatMap(li => if(li.is_elimrule) Some(Seqgoal(li.thelemma)) else None )
    val spec_forw_goals = lemmainfolist.flatMap(li => if(li.is_forwardrule) Some(Seqgoal(li.thelemma)) else None )
    //Minus anwenden.
    val liandsimp = linfosandprops.flatMap(pa => if(pa._2.head.isEmpty) None
                   else Some((pa._1,ListFct.remove_elems(spec_simp_goals,pa._2.head))))
    // Positions 0, 1 and 2 of the used-goal lists hold the used simplifier, elimination and
    // forward goals. Lemmas with an empty list are skipped, and the others keep their used goals
    // that are not spec rule goals of that kind, which may leave nothing.
    val liandelim = linfosandprops.flatMap(pa => if(pa._2(1).isEmpty) None
                   else Some((pa._1,ListFct.remove_elems(spec_elim_goals,pa._2(1)))))

    val liandforw = linfosandprops.flatMap(pa => if(pa._2(2).isEmpty) None
                   else Some((pa._1,ListFct.remove_elems(spec_forw_goals,pa._2(2)))))
    //missing used rules
    //Wenn was uebrig bleibt ist das mit Sicherheit nicht spezifiziert,
    // denn andernfalls ist nach Bildung von liandXXX die andere Komponente leer.

    val liandsimp_remandmiss = liandsimp.flatMap(pa => if(pa._2.isEmpty) None
                           else Some((pa._1,pa._2.partition(go => spec_seq_goals contains go))) )
    // The partition above puts leftover goals that are spec theorems first (remain) and the others
    // second (miss). For example, used simplifier goals [g1,g2] against spec rules [g1] leave
    // [g2]; g2 goes to remain if it is a spec theorem goal, and to miss otherwise.
    val liandsimp_remain = liandsimp_remandmiss.flatMap(papa => if(papa._2._1.isEmpty) None
                           else Some((papa._1,papa._2._1)) )
    val liandsimp_miss = liandsimp_remandmiss.flatMap(papa => if(papa._2._2.isEmpty) None
                           else Some((papa._1,papa._2._2)) )
    val liandelim_remandmiss = liandelim.flatMap(pa => if(pa._2.isEmpty) None
                           else Some((pa._1,pa._2.partition(go => spec_seq_goals contains go))) )
    val liandelim_remain = liandelim_remandmiss.flatMap(papa => if(papa._2._1.isEmpty) None
                           else Some((papa._1,papa._2._1)) )
    val liandelim_miss = liandelim_remandmiss.flatMap(papa => if(papa._2._2.isEmpty) None
                           else Some((papa._1,papa._2._2)) )

    val liandforw_remandmiss = liandforw.flatMap(pa => if(pa._2.isEmpty) None
                           else Some((pa._1,pa._2.partition(go => spec_seq_goals contains go))) )
    val liandforw_remain = liandforw_remandmiss.flatMap(papa => if(papa._2._1.isEmpty) None
                           else Some((papa._1,papa._2._1)) )
    val liandforw_miss = liandforw_remandmiss.flatMap(papa => if(papa._2._2.isEmpty) None
                           else Some((papa._1,papa._2._2)) )

    // Only remains decide this flag. Misses are returned by name and invalidated by the caller.
    val no_miss_remainsp = liandsimp_remain.isEmpty && liandelim_remain.isEmpty && liandforw_remain.isEmpty
    //First form the union of all spec lemmas, then kick out those which are ok,
    // the remaining one are neither used nor spec theorems.

    val miss_nams = List(Primitive.fsts(liandsimp_miss),Primitive.fsts(liandelim_miss),Primitive.fsts(liandforw_miss)).flatten.
                    map(_.lemmaname)
    // Each label pairs with the result list at the same position.
    val goal_types_miss = List("missing simplifier rules","missing elimination rules","missing forward rules")
    val remain_strs_miss = List("","","")
    val the_results_miss = List(liandsimp_miss,liandelim_miss,liandforw_miss)
    val check_res_str_miss = StringFct.concat(Primitive.Map3(check_result_to_string,goal_types_miss,remain_strs_miss,the_results_miss))
    val goal_types_rem = List("missing simplifier rules","missing elimination rules","missing forward rules")
    // The added clause marks goals that are still spec theorems but not rules of the used kind.
    val remain_strs_rem = List("which remain as spec theorems", "which remain as spec theorems", "which remain as spec theorems")
    val the_results_rem = List(liandsimp_remain,liandelim_remain,liandforw_remain)
    val check_res_str_rem = StringFct.concat(Primitive.Map3(check_result_to_string,goal_types_rem,remain_strs_rem,the_results_rem))
    (no_miss_remainsp, miss_nams, check_res_str_miss,check_res_str_rem)
  }

  /**
   * The receiver holds the hidden simplifier rules, and only position 0 (the used simplifier
   * goals) is checked. Lemmas using none of these rules are dropped, so the flag is true exactly
   * when no proof used one.
   */
  def check_proofs_used_hidden(linfosandprops:List[(Lemmainfo0,List[List[Lemmagoal]])]):(Boolean,String) =
  {
    val used_hidden_simps = Primitive.mapremove(
                         (lip: (Lemmainfo0, List[List[Lemmagoal]])) => { val lemma_used_hiddens =
                                  check_proof_used_hidden(lemmainfolist,lip._2.head)
                                  if(lemma_used_hiddens.isEmpty)
                                     Basicfuns.fail
                                  else (lip._1,lemma_used_hiddens) },
                         linfosandprops)
    (used_hidden_simps.isEmpty, check_result_to_string("hidden simplifier rules","",used_hidden_simps))
  }

  /**
   * Results follow the order of hidden_simps. A rule whose goal is not among used_simp_goals fails
   * and is left out, so an empty list means no hidden rule was used.
   */
  def check_proof_used_hidden(hidden_simps:List[Lemmainfo0],
                              used_simp_goals:List[Lemmagoal]):List[Lemmagoal] =
   //Keeps the goals of those hidden rules that occur among the used simplifier goals.
   Primitive.mapremove( (li: Lemmainfo0) =>
                         if (used_simp_goals contains li.lemmagoal) li.lemmagoal else
                           Basicfuns.fail, hidden_simps)

}
