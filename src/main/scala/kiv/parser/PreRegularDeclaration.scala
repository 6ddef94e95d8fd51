package kiv.parser

import kiv.prog.Proc

case class PreRegularDeclaration(declname: StringAndLocation, procdecl: PreProcdecl, comment: StringAndLocation) extends PreDeclaration {
  def preprog: PrePExpr = procdecl.preprog
  override def getAllPreProc(knownProcs: Map[String, kiv.prog.Proc]): List[PreProc] = procdecl.preproc :: preprog.getAllPreProc(knownProcs)
}
