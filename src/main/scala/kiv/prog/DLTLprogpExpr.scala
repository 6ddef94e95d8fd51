/*
 * Checks recursively whether an expression lies in the dynamic logic fragment, accepting a node
 * only if every subexpression it depends on passes too. TLp and seqprogp reuse the same test.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint.xpp
import kiv.util._
import kiv.util.Basicfuns.orl

trait DLTLprogpExpr {
  self: PExpr =>

  def DLp : Boolean = DLexprp

  /**
   * Casts this to AccessformExpr and passes when its top function variable is not flexible;
   * otherwise the Typeerror names the printed expression.
   */
  def DLaccessformp: Boolean = orl(!this.asInstanceOf[AccessformExpr].top_fctvar.flexiblep, throw Typeerror(List("Unknown access form in "+xpp(this)+" in DLp")))

  /**
   * Instances and variables pass directly; applications need all arguments to pass; boxes and
   * diamonds also need their program to pass DLp.
   */
  def DLexprp : Boolean = (instopp ||
    xovp ||
    (app && this.asInstanceOf[Expr].apexprs.forall(_.DLexprp))  ||
    ((allp || exp) && fma.DLexprp) ||
    (lambdap && lambdaexpr.DLexprp) ||
    ((boxp || diap || sdiap) && fma.DLexprp && prog.DLp)
    )

  def TLp = DLexprp

  def seqprogp = DLexprp
}
