package kiv.proof

import kiv.heuristic.Lheuinfo
import kiv.rule.Fmapos
import kiv.util.Basicfuns.fail
import kiv.util.ListFct

/** Functions on goalinfos. */
trait GoalinfoFctGoalinfo {
  self: Goalinfo =>

  /** Whether the goal has induction hypotheses. */
  def indhypp: Boolean = indhypinfos.nonEmpty

  /** The goalinfo stored in the comment of a rule step made on this goal. */
  def cosicomment_info: Goalinfo = self

  /**
   * Moves the formula infos of the formulas at the positions to the front of their side, as the
   * rotate rule does with the formulas (see ListFct.rotate_fmaposlist).
   */
  def rotate_info(poslist: List[kiv.rule.Fmapos]): Goalinfo =
    // Goals without formula infos for all positions (e.g. not main goals) are left as they are.
    if (!poslist.forall(p => p.thepos >= 1 && p.thepos <= (if (p.theloc.leftlocp) antfmainfos.length else sucfmainfos.length))) self
    else {
      val (ants, sucs) = ListFct.rotate_fmaposlist(poslist, antfmainfos, sucfmainfos)
      setAntfmainfos(ants).setSucfmainfos(sucs)
    }

  /** Moves the formula info of the formula at the position to the front of its side (see Seq.repl). */
  def rotate_fmapos(fpos: Fmapos): Goalinfo = rotate_info(List(fpos))

  /* local heuristic infos, stored under a name */

  /** The info stored under the name; fails if there is none. */
  def get_goal_heuristic_info(name: String): Lheuinfo =
    localheuinfos.find(_._1 == name).map(_._2).getOrElse(fail)

  /** Stores the info under the name, replacing an older one. */
  def set_goal_heuristic_info(name: String, info: Lheuinfo): Goalinfo =
    setLocalheuinfos((name, info) :: localheuinfos.filterNot(_._1 == name))

  def remove_goal_heuristic_info(name: String): Goalinfo =
    setLocalheuinfos(localheuinfos.filterNot(_._1 == name))

  /** Drops the info of the propositional simplifier (it must be rebuilt after the rules change). */
  def remove_pl_simplify_lheuinfo: Goalinfo = remove_goal_heuristic_info("pl-simplify")

  /**
   * Records the info for the statistics (e.g. the patterns used); statistic entries are kept
   * besides the heuristic infos of the same name.
   */
  def add_to_statistic_lheuinfo(name: String, info: Lheuinfo): Goalinfo =
    setLocalheuinfos(localheuinfos :+ ((GoalinfoFct.statistic_prefix + name, info)))

  def remove_statistic_lheuinfo: Goalinfo =
    setLocalheuinfos(localheuinfos.filterNot(_._1.startsWith(GoalinfoFct.statistic_prefix)))
}
