package kiv.expr

import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns

/** Equality modulo AC of expressions (see EqualmodACPExpr). */
trait EqualmodACExpr extends EqualmodACPExpr { self: Expr =>

  /**
   * The rules used to show this equal to other modulo AC (none: the AC normal forms are
   * compared); fails if they differ.
   */
  def equal_mod_ac(other: Expr, acilist: ACIList): List[Csimprule] =
    if (eql_mod_ac(other)) Nil else Basicfuns.fail

  def equal_mod_ac_test(other: Expr, acilist: ACIList): Boolean = eql_mod_ac(other)
}
