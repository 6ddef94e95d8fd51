package kiv.simplifier

import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.heuristic.Lcutinfo
import kiv.proof.{Goalinfo, GoalinfoFct, Maingoaltype, Tree}
import kiv.rule.{Emptyarg, Simplifierresult, Update}

trait PredtestTree { self: Tree =>
  /**
   * The predicate logic test after a rule step: every main goal among the premises (with the
   * goalinfos ginfos) is simplified, and where that changes it, the simplifier step is put on top
   * of the premise as a step of the system (with the goal's info; its premise's info has the
   * equations it dropped, as after the simplifier rule). Returns the new tree, the simplifier rules
   * used, the goalinfos of its premises, and whether the user stopped the test.
   */
  def pred_test(oldinfo: Goalinfo, ginfos: List[Goalinfo], sysinfo: Systeminfo,
                base: Lemmabase): (Tree, List[Csimprule], List[Goalinfo], Boolean) = {
    var tree: Tree = self
    var used: List[Csimprule] = Nil
    var newinfos: List[Goalinfo] = Nil
    var stopped = false
    val premsinfos = prems.zip(ginfos).zipWithIndex
    // Premises are handled from the last to the first, so the numbers of those still to come
    // do not change when a premise is closed.
    for (((seq, ginfo), i) <- premsinfos.reverse) {
      val kept = ginfo :: newinfos
      if (stopped || ginfo.goaltype != Maingoaltype) newinfos = kept
      else
        try {
          val (stree, sused, sginfo, _, dropeqs) = seq.predlogic_test(ginfo, sysinfo)
          if (stree == seq || stree.prems == List(seq)) newinfos = kept
          else {
            val com = Update.update_commentandcommenttext(GoalinfoFct.system_heu, "simplifier", ginfo, Emptyarg,
              List(Simplifierresult(sused)), stree.premno, "", sysinfo.sysoptions, sysinfo)
            tree = tree.replace_subtree(tree.treepath_to_prem(i + 1).thetreepath, stree.setComment(com))
            used = used ::: sused
            newinfos = (if (stree.prems.isEmpty) Nil
                        else List(sginfo.set_goal_heuristic_info("dropeqs", Lcutinfo(dropeqs)))) ::: newinfos
          }
        } catch {
          case _: InterruptedException => stopped = true; newinfos = kept
        }
    }
    (tree, used.distinct, newinfos, stopped)
  }
}
