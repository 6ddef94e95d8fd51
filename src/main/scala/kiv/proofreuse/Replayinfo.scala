package kiv.proofreuse

import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, History, Seq}
import kiv.latex.LatexSym
import kiv.util.KivType

/**
 * What happened at a step of a replay that did not fit: the message (and the long message), the
 * new sequent with its goal info, the old sequent, and the old step.
 */
case class Replayinfo(replaymessage: String, replaylongmessage: String, replaynewseq: Seq, replaygoalinfo: Goalinfo,
                      replayoldseq: Seq, replayhist: History) extends KivType {
  /** The information in LaTeX: the message, the old step's rule, the new and the old sequent. */
  def latex_replay_info[A](sysinfo: A): String =
    lformat("{\\bf ~A}~2%Old step: ~A (~A)~2%New goal:~2%~A~2%Old goal:~2%~A~2%",
      LatexSym.latex(replaylongmessage), LatexSym.latex(replayhist.histrulename), LatexSym.latex(replayhist.histheuname),
      replaynewseq.latex_seq(false), replayoldseq.latex_seq(false))
}
