package kiv.proof

import kiv.rule.Fmapos

/** Functions on goalinfos. */
trait GoalinfoFctGoalinfo {
  self: Goalinfo =>

  /** Whether the goal has induction hypotheses. */
  def indhypp: Boolean = indhypinfos.nonEmpty

  /** The goalinfo stored in the comment of a rule step made on this goal. */
  def cosicomment_info: Goalinfo = self

  /**
   * Moves the formula info of the formula at the position to the front of its side, as a rule
   * does with the formula it works on (see Seq.repl).
   */
  def rotate_fmapos(fpos: Fmapos): Goalinfo = {
    def rot(infos: List[Fmainfo0]): List[Fmainfo0] =
      if (fpos.thepos < 1 || fpos.thepos > infos.length) infos
      else {
        val (before, after) = infos.splitAt(fpos.thepos - 1)
        after.head :: before ::: after.tail
      }
    if (fpos.theloc.leftlocp) setAntfmainfos(rot(antfmainfos)) else setSucfmainfos(rot(sucfmainfos))
  }
}
