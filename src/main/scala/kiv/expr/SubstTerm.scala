package kiv.expr

import kiv.util.KIVDynamicVariable

/** Settings of the replacement of terms (SubstTermPExpr). */
object SubstTerm {
  /** Whether subst_trm replaces terms in programs, too. */
  val substterm_in_prog = new KIVDynamicVariable[Boolean](false)
  def allowSubstTermInProg(allowp: Boolean): Unit = substterm_in_prog.value = allowp
}
