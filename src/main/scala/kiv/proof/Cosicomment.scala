package kiv.proof

import kiv.heuristic.Lheuinfo

/**
 * Comment of a rule step: the comment text, the history entry of the step, the goalinfo of the
 * goal the rule was applied to, whether the node is shown collapsed, and the local heuristic
 * infos kept with the step.
 */
case class Cosicomment(override val comtext: String, override val comhist: History, override val cominfo: Goalinfo,
                       comcollapsedp: Boolean, comlheuinfos: List[(String, Lheuinfo)]) extends Comment {
  override def cosicommentp: Boolean = true
}
