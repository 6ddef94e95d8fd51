package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig
import kiv.instantiation.Substlist

/**
 * A labelled program of procedure proc, with an optional action and the substitution of the
 * label's variables.
 */
case class Labeled3(label: String, override val proc: Proc, optaction: Option[Expr], substlist: Substlist, override val optProg: Option[PExpr]) extends Prog {
  override def labeledp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_labeled3(container, pos, this)
  def typ: Type = optProg.map(_.typ).getOrElse(GlobalSig.unit_type)
  def optreturntype: Option[Type] = parts_optreturntype(optProg.toList)
  override def subpexprs: List[PExpr] = optaction.toList ::: substlist.sutermlist ::: optProg.toList
}
