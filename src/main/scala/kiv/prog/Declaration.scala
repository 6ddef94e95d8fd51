package kiv.prog

import kiv.printer.{Prepenv, Prepobj}

/**
 * A plain procedure declaration with its name and comment.
 */
case class Declaration(declname: String, declprocdecl: Procdecl, declcomment: String) extends Anydeclaration {
  def with_procdecl(procdecl: Procdecl): Anydeclaration = copy(declprocdecl = procdecl)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_declaration(container, pos, this)
}
