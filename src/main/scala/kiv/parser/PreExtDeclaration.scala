/*
 * A declaration that wraps a procedure declaration; its program is the one in procdecl. Its
 * getAllPreProc lists procdecl's own procedure first, ahead of those found in that program.
 */
package kiv.parser

import kiv.prog.Proc

case class PreExtDeclaration(declname: StringAndLocation, procdecl: PreProcdecl, contract: Option[PreContract], comment: StringAndLocation) extends PreDeclaration {
  def preprog: PrePExpr = procdecl.preprog
  override def getAllPreProc(knownProcs: Map[String, kiv.prog.Proc]): List[PreProc] = procdecl.preproc :: preprog.getAllPreProc(knownProcs)
}
