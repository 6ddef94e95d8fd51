package kiv.prog

import kiv.printer.{Prepenv, Prepobj}
import kiv.spec.Morphism
import kiv.dataasm.refinement.DeterminizeOpdeclaration0

/**
 * An operation of a data ASM: the procedure declaration, the kind of operation and an optional
 * contract.
 */
case class Opdeclaration0(declname: String, declprocdecl: Procdecl, decltype: OperationType,
                          override val contract: Option[OperationContract], declcomment: String)
  extends Anydeclaration with DeterminizeOpdeclaration0 {
  def isInterface: Boolean = decltype.isInterface
  def isAuxiliary: Boolean = decltype.isAuxiliary

  /** The declaration with procedure declaration and contract mapped by the morphism. */
  def apply_morphism(morphism: Morphism): Opdeclaration0 =
    copy(declprocdecl = declprocdecl.apply_morphism(morphism), contract = contract.map(_.ap_morphism(morphism)))

  def with_procdecl(procdecl: Procdecl): Anydeclaration = copy(declprocdecl = procdecl)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_opdeclaration0(container, pos, this)
}
