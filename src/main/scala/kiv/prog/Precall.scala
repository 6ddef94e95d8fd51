package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * A call of a procedure that is only known by its name (before the procedure is looked up).
 */
case class Precall(procsym: Symbol, override val apl: Apl) extends Prog {
  override def precallp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_precall(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = None
  override def subpexprs: List[PExpr] = apl.allparams
}
