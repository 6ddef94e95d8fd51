package kiv.tl

import kiv.proof.{Goalinfo, Seq, Text, Tree}
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule.{Intsarg, Newinfosrestarg, Oktestres, Refineredtype, RuleGenerator, Rulearglist, Ruleresult, Rulerestarg, Simplifierresult}

/**
 * The step of a temporal logic rule as a step of the proof: the premises of the final state
 * below the goal, their goal infos, and the simplifier rules the rule used.
 */
object Genrule2Kivrule {

  /**
   * The argument records the selected path and the argument the rule ended with.
   */
  def r2k_state2ruleresult(seq: Seq, name: String, path: List[Int], state: Tlstate[List[Seq]]): Ruleresult = {
    val tree = mkvtree(seq, state.st_obj, Text(name))
    val testres = if (state.st_useds.isEmpty) Oktestres else Simplifierresult(state.st_useds)
    Ruleresult(name, tree, Refineredtype, Rulearglist(List(Intsarg(path), state.st_thearg)),
               Newinfosrestarg(state.st_infos), testres)
  }

  def r2k_update_fun(name: String)(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
}
