package kiv.prog

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}

/**
 * A labelled operation of an automaton specification: the procedure declaration, an optional
 * label, the kind of operation, an optional action and an optional contract.
 */
case class LabOpdecl(declname: String, override val optlabel: Option[String], declprocdecl: Procdecl,
                     labdecltype: LabOperationType, override val optaction: Option[Expr],
                     override val contract: Option[OperationContract], declcomment: String) extends Anydeclaration {
  def with_procdecl(procdecl: Procdecl): Anydeclaration = copy(declprocdecl = procdecl)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_labopdecl(container, pos, this)
}
