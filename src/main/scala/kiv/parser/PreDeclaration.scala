package kiv.parser

import kiv.prog.Proc
import kiv.util.KivType

/** A procedure declaration of a specification as written. */
abstract class PreDeclaration extends KivType with SourceLocation {
  def declname: StringAndLocation
  def preprog: PrePExpr
  def declarationProg: PrePExpr = preprog
  /** The keywords of the declaration (as far as the tree keeps them). */
  def keywordTokens: List[StringAndLocation] = preprog.progTokens
  def getAllPreExprs: List[PreExpr] = preprog.subtrees collect { case e: PreExpr => e }
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = preprog.getAllPreProc(knownProcs)
  /** The written names of called procedures that are among knownProcs. */
  def getAllProcSyms(knownProcs: Map[String, Proc]): List[SymbolAndLocation] =
    preprog.subtrees collect { case PrePrecall(symloc, _) if knownProcs.contains(symloc.sym.name) => symloc }
}
