package kiv.proof

import kiv.expr.Expr
import kiv.prog.Procdecl

/** A premise for a local procedure declaration rule: lemma name, precondition and declaration. */
case class Localdeclarationtypeinfo(override val thelemmagtinfo: String, override val theusedpre: Expr,
                                    override val theuseddecl: Procdecl) extends Goaltypeinfo {
  override def localdecltypeinfop(): Boolean = true
}
