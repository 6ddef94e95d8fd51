/*
 * Named sequent theorem whose toTheorem returns the stored theorem unchanged and whose
 * getAllPreExprs lists ant's expressions before suc's, feeding PreSpec's toplevelExprs.
 */
package kiv.parser

import kiv.spec.Theorem

case class PreSeqTheorem(theoremname: StringAndLocation, preseq: PreSeq, theorem: Theorem, override val preusedfors: List[StringAndLocation], _prelemmavariants: List[PreLemmaVariant]) extends PreTheorem {
  override def prelemmavariants: List[PreLemmaVariant] = _prelemmavariants
  def toTheorem: Theorem = theorem
  def getAllPreExprs: List[PreExpr] = preseq.ant.fl ++ preseq.suc.fl
}
