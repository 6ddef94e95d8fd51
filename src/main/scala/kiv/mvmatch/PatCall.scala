package kiv.mvmatch

import kiv.expr.Type
import kiv.prog.Proc

/** Pattern of a call of the procedure proc with the actual parameter patterns. */
@SerialVersionUID(123L)
case class PatCall(override val proc: Proc, patapl: PatApl) extends PatProg {
  def typ: Type = proc.resulttype
}
