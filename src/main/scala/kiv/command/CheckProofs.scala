/*
 * Turns the outcome of a proof check into report text and runs the report dialog.
 * check_proofs_rest compares, for each checked lemma, the declaration, induction, well-founded and
 * sequent goals its proof used (positions 3 to 6 of its used-goal lists) with the goals of the
 * spec theorems. It keeps the lemmas that have unmatched goals and renders each category through
 * check_result_to_string. check_proofs_output_loop shows the finished report with buttons until
 * the user picks the adjust or the view-more button.
 */
package kiv.command

import kiv.lemmabase.{Lemmagoal, Lemmainfo0}
import kiv.util.{Basicfuns, ListFct, Primitive, StringFct}
import kiv.gui.OutputFunctions
import kiv.printer.Prettyprint._

object CheckProofs {
  /**
   * The dialog answer is compared against these exact strings, and the caller builds its button
   * list from them, so a label must only be changed here.
   */
  val check_proofs_adjust_string = "Adjust the theorem base"
  val check_proofs_view_rest_string = "View additional information"

  /**
   * Re-showing the report is a self call in tail position, so repeated answers do not grow the
   * stack.
   */
  @scala.annotation.tailrec
  def check_proofs_output_loop[A](header:String,butts:List[String],rest:A):Boolean =
  {
    val res = OutputFunctions.print_buttonlist_alt("Check Proofs",header,butts)
    // View-more ends the loop by showing rest in an info window and returning that call's Boolean.
    // Any answer that is neither label shows the same report again, and only the adjust label
    // returns true directly.
    if( res == check_proofs_view_rest_string )
    {
      Basicfuns.print_info_anyfail("Check spec theorems",rest)
    }
    else if( res != check_proofs_adjust_string ) check_proofs_output_loop(header,butts,rest)
    else true
  }

  /**
   * An empty pali yields "" so that a category with no findings adds nothing when the reports are
   * concatenated. Otherwise the result is a header followed by one block per lemma: the lemma, a
   * colon, its goals indented by two spaces one per line, then a blank line.
   */
  def check_result_to_string[A](hstr:A,addstr:String,pali:List[(Lemmainfo0,List[Lemmagoal])]):String ={
    if(pali.isEmpty) "" else{
      // An empty addstr adds nothing. Otherwise a comma, a newline and addstr follow hstr, e.g.
      // "use missing simplifier rules,\nwhich remain as spec theorems." followed by two newlines.
      val header_str = lformat("The proofs for following theorems use ~A~A.~2%",hstr,if(addstr=="") addstr else lformat(",~%~A",addstr))
      // Declaration goals print only their procedure, well-founded goals print the goal, a colon
      // and its types joined by " × ", and every other goal prints as itself.
      val palistr = pali.map(pa => (pa._1,pa._2.map(go => if (go.declgoalp) xformat("~A",go.goaldecl.proc)
              else if(go.noethgoalp) xformat("~A : ~{~A~^ × ~}",go,go.goalnoeth.typ.typelist)
              else xformat("~A",go) )))
      val res_str = StringFct.concat(palistr.map(pa => xformat("~A :~%~{  ~A~%~}~%",pa._1,pa._2)))
      StringFct.concat(List(header_str,res_str))
    }
  }

  /**
   * Returns the names of lemmas with unmatched goals and the report text. Each entry of
   * linfosandprops needs at least seven used-goal lists, because positions 3 to 6 are read
   * directly.
   */
  def check_proofs_rest(spec_seqlems:List[Lemmainfo0],spec_genlems:List[Lemmainfo0],spec_decllems:List[Lemmainfo0],
                        spec_noethlems:List[Lemmainfo0],linfosandprops:List[(Lemmainfo0,List[List[Lemmagoal]])]):
  (List[String],String) =
  {
    val spec_seq_goals = spec_seqlems.map(_.lemmagoal)
    val spec_gen_goals = spec_genlems.map(_.lemmagoal)
    val spec_decl_goals = spec_decllems.map(_.lemmagoal.removeLabelsAndAssertions)
    val spec_noeth_goals = spec_noethlems.map(_.lemmagoal)
    //the used rest lemmas minus the spec rest lemmas leaves the missing spec rest lemmas
    // for each lemma.

    val lianddecl_miss = Primitive.mapremove[(Lemmainfo0, List[List[Lemmagoal]]), (Lemmainfo0, List[Lemmagoal])](
                { case (linfo, linfo_used_goals) =>
                     // Position 3 holds the declaration goals the proof used. A lemma with none,
                     // or whose goals all match spec declarations, fails and is left out of the
                     // mapremove result; otherwise it is kept with its unmatched goals.
                     val linfo_used_declgoals = linfo_used_goals(3)
                     //this shouldn't happen anyway.
                     if(linfo_used_declgoals.isEmpty)
                         Basicfuns.fail
                     else
                     {
                      // Labels and assertions are stripped on both sides (the spec side above), so
                      // goals that differ only in annotations still match.
                      val annotationfree_linfo_used_declgoals = linfo_used_declgoals.map(_.removeLabelsAndAssertions)
                      // As the comment above says, miss is the used goals minus the spec
                      // declaration goals: used [d1,d2] against spec [d1] leaves [d2].
                      val miss = ListFct.remove_elems(spec_decl_goals,annotationfree_linfo_used_declgoals)
                      if(miss.isEmpty) Basicfuns.fail else (linfo,miss)
                     }
                   },
                   linfosandprops)
    val liandgen_miss = Primitive.mapremove[(Lemmainfo0, List[List[Lemmagoal]]), (Lemmainfo0, List[Lemmagoal])](
                { case (linfo, linfo_used_goals) =>
                    //this shouldn't happen anyway.
                     val linfo_used_gengoals = linfo_used_goals(4)
                     // Same filtering for position 4, reported below as missing induction
                     // principles, here compared without stripping annotations.
                     if(linfo_used_gengoals.isEmpty)
                         Basicfuns.fail
                     else
                     {
                      val miss = ListFct.remove_elems(spec_gen_goals,linfo_used_gengoals)
                      if(miss.isEmpty) Basicfuns.fail else (linfo,miss)
                     }
                   },
                   linfosandprops)
    val liandnoeth_miss = Primitive.mapremove[(Lemmainfo0, List[List[Lemmagoal]]), (Lemmainfo0, List[Lemmagoal])](
                { case (linfo, linfo_used_goals) =>
                       // Position 5 holds the goals reported as missing well-founded predicates.
                       val linfo_used_noethgoals = linfo_used_goals(5)
                       //this shouldn't happen anyway.
                       if(linfo_used_noethgoals.isEmpty)
                         Basicfuns.fail
                       else
                       {
                        val miss = ListFct.remove_elems(spec_noeth_goals,linfo_used_noethgoals)
                        if(miss.isEmpty) Basicfuns.fail else (linfo,miss)
                       }
                   },
                   linfosandprops)
    val liandspec_miss = Primitive.mapremove[(Lemmainfo0, List[List[Lemmagoal]]), (Lemmainfo0, List[Lemmagoal])](
                { case (linfo, linfo_used_goals) =>
                    // Position 6 holds the used sequent goals, checked against the spec theorems'
                    // goals.
                    val linfo_used_seqgoals = linfo_used_goals(6)
                     //this shouldn't happen anyway.
                    if(linfo_used_seqgoals.isEmpty)
                       Basicfuns.fail
                    else
                    {
                     val miss = ListFct.remove_elems(spec_seq_goals,linfo_used_seqgoals)
                     if(miss.isEmpty) Basicfuns.fail else (linfo,miss)
                    }
                     },
                   linfosandprops)

   // A lemma with unmatched goals in several categories contributes its name once per category.
   val miss_nams = List(Primitive.fsts(liandgen_miss),Primitive.fsts(lianddecl_miss),Primitive.fsts(liandnoeth_miss),Primitive.fsts(liandspec_miss)).flatten.
                   map(_.lemmaname)
    // Each label pairs with the result list at the same position in the_results, so the two lists
    // must be reordered together.
    val goal_types = List("missing spec theorems","missing procedure declarations",
                          "missing induction principles","missing well-founded predicates")
    val remain_strs = List("","","","","")
    val the_results = List(liandspec_miss,lianddecl_miss,liandgen_miss,liandnoeth_miss)
    // The category texts are concatenated in the order spec theorems, declarations, induction
    // principles, well-founded predicates.
    val check_res_str = StringFct.concat(Primitive.Map3(check_result_to_string,goal_types,remain_strs,the_results))
    (miss_nams,check_res_str)
  }

}
