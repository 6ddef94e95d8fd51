package kiv.parser

import kiv.prog.Proc

case class PreRegularDeclaration(declname: StringAndLocation, procdecl: PreProcdecl, comment: StringAndLocation) extends PreDeclaration {
  def preprog: PrePExpr = procdecl.preprog
  override def getAllPreProc(knownProcs: Map[String, kiv.prog.Proc]): List[PreProc] = procdecl.preproc :: preprog.getAllPreProc(knownProcs)
  /** The formal parameters and the expressions of the body. */
  override def getAllPreExprs: List[PreExpr] =
    procdecl.fpl.valueparams ++ procdecl.fpl.varparams ++ procdecl.fpl.outparams ++ super.getAllPreExprs
  /** The declared procedure (if known) and the called ones. */
  override def getAllProcSyms(knownProcs: Map[String, Proc]): List[SymbolAndLocation] = {
    val declared = procdecl.preproc.proc.procsym
    (if (knownProcs.contains(declared.name)) List(SymbolAndLocation(declared, procdecl.preproc.loc)) else Nil) ++ super.getAllProcSyms(knownProcs)
  }
}
