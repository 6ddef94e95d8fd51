package kiv.prog

import kiv.printer.{Prepenv, Prepobj}

/**
 * A procedure declaration that extends one of a subspecification.
 */
case class Extdeclaration(declname: String, declprocdecl: Procdecl, declcomment: String) extends Anydeclaration {
  def with_procdecl(procdecl: Procdecl): Anydeclaration = copy(declprocdecl = procdecl)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_extdeclaration(container, pos, this)
}
