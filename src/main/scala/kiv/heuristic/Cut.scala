/*
 * Cut heuristics pick a formula to cut on a goal sequent and pass it to heu_switch as the "cut
 * formula" rule. Candidates come from cut rules matched against the sequent's cut expressions. The
 * rules are either the data cut rules or rules generated from axioms whose lemma is an axiom cut
 * sequent. The strong and nonsplitting variants also add up to five of the most frequent formulas.
 * Formulas already listed in the goal's "cut" info are skipped, and the init functions store that
 * info and the axiom cut rules for reuse.
 */
package kiv.heuristic

import kiv.proof._
import kiv.rule._
import kiv.rewrite.Simpllist
import kiv.expr.Expr
import kiv.instantiation.Instlist
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.{Lemmabase, Lemmainfo0, LemmainfoList, SpeclemmabaseList}
import kiv.heuristic.HeuristicSwitch._
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.ListFct.assocsnd
import kiv.util.Primitive._

object Cut {

  val param_strong_cut = "cut"
  val param_weak_cut = "weak cut"
  val param_axiom_cut = "axiom cut"
  val param_nonsplitting_cut = "nonsplitting cut"

  def get_all_cut_axioms(sysinfo: Systeminfo, base: Lemmabase): List[Lemmainfo0] = {
    import SpeclemmabaseList.toSpeclemmabaseList
    val spec_bases = sysinfo.sysdatas.speclemmabases
    val all_sublems = spec_bases.get_all_seqlinfos_from_specbases
    val toplems = base.theseqlemmas
    (toplems ::: all_sublems) filter (linfo => linfo.is_axiom && linfo.thelemma.is_axiom_cut_seq)
  }

  /**
   * Returns an element with its count, taken as the list length minus the length after remove,
   * then recurses on the rest. Because of the strict >, a tie goes to the earlier element. Throws
   * on an empty list, so callers must check first.
   */
  def select_elem_most_often_in_list[A](li : List[A]) : (A, Int) = {
    val el = li.head
    val rest = remove(el, li.tail)
    val no = li.length - rest.length
    if (rest.isEmpty) (el, no)
    else {
      val pa = select_elem_most_often_in_list(rest)
      if (pa._2 > no) pa else (el, no)
    }
  }

  /**
   * Each orl keeps the existing info when its lookup succeeds and only creates it otherwise, so
   * the axiom cut rules are generated once and kept in the system info.
   */
  def init_h_axiom_cut(devinfo: Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val goalinfo = devinfo.devinfogoalinfo
    val newgoalinfo = orl(
      { goalinfo.get_goal_heuristic_info("cut"); goalinfo },
      goalinfo.set_goal_heuristic_info("cut", new Lcutinfo(Nil)))
    val newsysinfo = orl(
      { sysinfo.get_heuristic_info("axiom cut"); sysinfo },
      {
        val all_cut_axs = get_all_cut_axioms(sysinfo, base)
        import LemmainfoList.toLemmainfoList
        val cutrules = all_cut_axs.gen_cutrules_lemmainfos
        sysinfo.set_heuristic_info("axiom cut", new Axcutrulesheuinfo(cutrules))
      })
    devinfo.set_devinfosysinfo(newsysinfo).adjust_goalinfo(newgoalinfo)
  }

  def init_h_cut(devinfo: Devinfo) : Devinfo = {
    val goalinfo = devinfo.devinfogoalinfo
    val newgoalinfo = orl(
      { goalinfo.get_goal_heuristic_info("cut"); goalinfo },
      goalinfo.set_goal_heuristic_info("cut", new Lcutinfo(Nil)))
    devinfo.adjust_goalinfo(newgoalinfo)
  }

  def h_cut_h(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, ty : String) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val cutrules =
      // Axiom cuts reuse the stored rules and regenerate them from the lemma base when none were
      // stored.
      if (ty == param_axiom_cut)
        orl(sysinfo.get_heuristic_info("axiom cut").axcutrulelist,
          {
            val all_cut_axs = get_all_cut_axioms(sysinfo, base)
            import LemmainfoList.toLemmainfoList
            all_cut_axs.gen_cutrules_lemmainfos
          })
      else sysinfo.sysdatas.datacutrules
    val alreadycutfmas = orl(goalinfo.get_goal_heuristic_info("cut").cutfmalist, Nil)
    val atexprmap = seq.cutExprsOfSeq
    //obtain the top 5 atomic fmas
    val atfms0 = atexprmap filter (_._1.fmap) toArray;
    // Sorts by count, largest first and stably; the loop below prepends from index n-1 down to 0,
    // so atfms holds at most five formulas, most frequent first.
    scala.util.Sorting.stableSort(atfms0, (x : (Expr, Int), y : (Expr, Int)) => x._2 > y._2)
    var n = 5.min(atfms0.length); var atfms : List[Expr] = Nil
    while (n > 0) {
      n = n-1; atfms ::= atfms0(n)._1
    }
    val atexprs = (atexprmap map (_._1)).toList
    val tocutfmas1 =
      FlatMap((atexpr : Expr) =>
        {
          val so = atexpr.typ
          val crs = orl(assocsnd(so, cutrules), Nil)
          mapremove((cr : Cutrule) =>
            {
              // Binds the rule's condition to the expression and instantiates the rule's cut
              // formula with the resulting substitution.
              val (Instlist(sub, tysub), _) = atexpr.acmatch_expr(cr.cutcondexpr, Simpllist.null_acilist)
              cr.tocutfma.inst(sub, tysub, true, false)
            }, crs)
        }, atexprs)
    // Only strong and nonsplitting cuts add the frequent formulas; formulas already cut on this
    // goal are removed.
    val tocutfmas = detdifference(if (ty == param_strong_cut || ty == param_nonsplitting_cut) tocutfmas1 ::: atfms else tocutfmas1, alreadycutfmas)
    if (ty != param_nonsplitting_cut) {
      // No candidate fails the heuristic, which also keeps the list passed below non-empty.
      if (tocutfmas.isEmpty) fail
      var thecutfma = select_elem_most_often_in_list(tocutfmas)._1
      val rule_arg = new Fmaarg(thecutfma)
      heu_switch("cut formula", Some(rule_arg), Some(Oktestres), ty, seq, goalinfo, devinfo)
    }
    else
    {
      val curpremno = devinfo.get_unitinfo.unitinfoctree.premno
      tocutfmas foreach (tocutfma =>
      {
        val res = heu_switch("cut formula", Some(new Fmaarg(tocutfma)), Some(Oktestres), ty, seq, goalinfo, devinfo)
        // Takes the first cut that does not raise the premise number; return leaves h_cut_h from
        // inside the closure.
        if (res.get_unitinfo.unitinfoctree.premno <= curpremno) return res
      }
      )
      fail
    }
  }

  def h_cut(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = h_cut_h(seq, goalinfo, devinfo, param_strong_cut)
  def h_weak_cut(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = h_cut_h(seq, goalinfo, devinfo, param_weak_cut)
  def h_nonsplitting_cut(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = h_cut_h(seq, goalinfo, devinfo, param_nonsplitting_cut)
  def h_axiom_cut(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = h_cut_h(seq, goalinfo, devinfo, param_axiom_cut)

}
