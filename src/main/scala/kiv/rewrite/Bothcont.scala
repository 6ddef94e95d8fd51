package kiv.rewrite

import kiv.simplifier.Anysimpl

/** Rules that apply here, and a term index for rules that need further terms. */
case class Bothcont(simpllist: List[Anysimpl], mterm: Mterm) extends Cont {
  override def bothcontp = true
  def emptycontp: Boolean = simpllist.isEmpty && mterm.emptymtermp
}
