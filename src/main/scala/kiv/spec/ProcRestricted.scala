package kiv.spec

import kiv.expr.Expr
import kiv.prog.Proc
import kiv.util.KivType

/** A procedure (initialization or recovery) with the condition that restricts its inputs. */
case class ProcRestricted(proc: Proc, restriction: Expr) extends KivType {
  def apply_morphism(morphism: Morphism): ProcRestricted =
    ProcRestricted(proc.ap_morphism(morphism), restriction.apply_morphism(morphism))
}
