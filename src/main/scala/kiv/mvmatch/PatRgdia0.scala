/*
 * Rely-guarantee diamond pattern; unlike the box it also holds a run condition pattern, and it is
 * boolean.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a rely-guarantee diamond formula. */
@SerialVersionUID(123L)
case class PatRgdia0(override val patvl: PatVl, override val patrely: PatExpr, override val patguar: PatExpr,
                     override val patinv: PatExpr, override val patrun: PatExpr, prog: PatPExpr,
                     override val patfma: PatExpr, override val patexceptions: PatEsl) extends PatExpr {
  /**
   * Answers the generic patprog accessor with prog.
   */
  override def patprog: PatPExpr = prog
  def typ: Type = GlobalSig.bool_type
}
