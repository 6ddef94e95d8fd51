/*
 * The restated contract of an auxiliary declaration, which may name invariants; it reports
 * isAuxiliary as true and isInterface as false.
 */
package kiv.parser

case class PreAuxiliaryContractRestatement(declname: StringAndLocation, withInvariants: Boolean, invariantNames: List[StringAndLocation], precontract: PreContract, tokens: List[StringAndLocation]) extends PreContractRestatement {
  def isInterface: Boolean = false
  def isAuxiliary: Boolean = true
}
