package kiv.parser

import kiv.util.KivType

/** A restated (strengthened) contract of a declaration of the base ASM of a reduced ASM. */
abstract class PreContractRestatement extends KivType with SourceLocation {
  def declname: StringAndLocation
  def precontract: PreContract
  def strengthenedPre: PreExpr = precontract.pre
  def strengthenedGuar: PreExpr = precontract.guar
  def strengthenedPost: PreExpr = precontract.post
  def atomicGuards: List[PreExpr] = precontract.atomicguards
  def isInterface: Boolean
  def isAuxiliary: Boolean
}
