package kiv.mvmatch

import kiv.expr.Type
import kiv.prog.IntParPrecedence
import kiv.signature.GlobalSig

/** Pattern of an interleaving lbl1 ::- prog1 \|| lbl2 ::- prog2 with the given fairness and precedence. */
@SerialVersionUID(123L)
case class PatIntPar(patlbl1: PatExpr, patprog1: PatPExpr, patlbl2: PatExpr, patprog2: PatPExpr, fair: Boolean,
                     precedence: IntParPrecedence) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
