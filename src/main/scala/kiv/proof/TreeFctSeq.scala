package kiv.proof

import kiv.expr.Expr
import kiv.rule.Fmapos
import kiv.util.Typeerror

/**
 * Functions on sequents as proof trees: access to the formula at a position (positions count
 * from 1 on each side).
 */
trait TreeFctSeq {
  self: Seq =>

  private def side(fpos: Fmapos): List[Expr] = if (fpos.theloc.leftlocp) ant else suc

  private def check_fpos(fpos: Fmapos): Unit =
    if (fpos.thepos < 1 || fpos.thepos > side(fpos).length)
      throw Typeerror(List("Illegal formula position " + fpos.thepos + (if (fpos.theloc.leftlocp) " (left)" else " (right)") +
        " in a sequent with " + ant.length + " antecedent and " + suc.length + " succedent formulas"))

  /** The formula at the position. */
  def select_fpos(fpos: Fmapos): Expr = { check_fpos(fpos); side(fpos)(fpos.thepos - 1) }
  def get_fma_from_fmapos(fpos: Fmapos): Expr = select_fpos(fpos)

  /** The sequent without the formula at the position. */
  def remove_fpos(fpos: Fmapos): Seq = {
    check_fpos(fpos)
    val (before, after) = side(fpos).splitAt(fpos.thepos - 1)
    if (fpos.theloc.leftlocp) Seq(before ::: after.tail, suc) else Seq(ant, before ::: after.tail)
  }

  /** The sequent with the formula at the position replaced in place. */
  def set_fpos(fpos: Fmapos, phi: Expr): Seq = {
    check_fpos(fpos)
    if (fpos.theloc.leftlocp) Seq(ant.updated(fpos.thepos - 1, phi), suc) else Seq(ant, suc.updated(fpos.thepos - 1, phi))
  }

  /**
   * The sequent with the formula at the position removed and phi put first on that side, where a
   * rule's new formula goes (the goalinfo's formula infos are rotated the same way).
   */
  def repl(fpos: Fmapos, phi: Expr): Seq = {
    val rest = remove_fpos(fpos)
    if (fpos.theloc.leftlocp) Seq(phi :: rest.ant, rest.suc) else Seq(rest.ant, phi :: rest.suc)
  }

  /**
   * The position (counted from 1) of the induction hypothesis in the antecedent: it follows the
   * main formulas. 0 if the goal has none.
   */
  def get_indhyppos(goalinfo: Goalinfo): Int = if (goalinfo.indhypp) goalinfo.antmainfmano + 1 else 0

  /** The induction hypothesis of a main goal. */
  def maingoal_get_indhyp(goalinfo: Goalinfo): Expr = ant(goalinfo.antmainfmano)

  /** The main goal without its induction hypothesis. */
  def maingoal_get_seq_without_indhyp(goalinfo: Goalinfo): Seq =
    if (!goalinfo.indhypp) self
    else Seq(ant.take(goalinfo.antmainfmano) ::: ant.drop(goalinfo.antmainfmano + 1), suc)

  /** The side formulas of a main goal: the antecedent formulas after the main ones and the induction hypothesis. */
  def maingoal_get_sides(goalinfo: Goalinfo): List[Expr] =
    ant.drop(goalinfo.antmainfmano + (if (goalinfo.indhypp) 1 else 0))

  /** The rotate step that moves the formulas at the positions to the front of their sides. */
  def rotate_fmas_tree(poslist: List[Fmapos]): Tree = kiv.util.ListFct.rotate_rule(poslist, self)
}
