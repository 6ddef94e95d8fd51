/*
 * The restated contract of an interface declaration: isInterface is true, isAuxiliary is false,
 * and it names no invariants.
 */
package kiv.parser

case class PreInterfaceContractRestatement(declname: StringAndLocation, precontract: PreContract, tokens: List[StringAndLocation]) extends PreContractRestatement {
  def isInterface: Boolean = true
  def isAuxiliary: Boolean = false
}
