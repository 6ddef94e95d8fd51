package kiv.spec

import kiv.expr.Xov

/** Renames a variable to several variables (one per component of a tuple sort). */
case class Extvarren(override val vari: Xov, override val renvarlist: List[Xov], comment: String) extends Symren {
  override def extvarrenp: Boolean = true
  def symrentosymmap: Symmap = Varmap(vari, renvarlist, comment)
}
