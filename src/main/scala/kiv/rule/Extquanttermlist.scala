package kiv.rule

import kiv.expr.Expr

/**
 * The terms to instantiate with, whether the instantiated variables are renamed apart, whether
 * the quantified formula is discarded (else kept), and the positions of the terms in the formula.
 */
case class Extquanttermlist(override val thequanttermlist: List[Expr], extquantrenamep: Boolean,
                            override val discardp: Boolean, extquantpaths: List[List[Int]]) extends Quantinput {
  override def extquanttermlistp(): Boolean = true
}
