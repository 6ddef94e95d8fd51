/*
 * A theorem built around a ContractTheorem that already exists. It marks itself as a contract
 * theorem, returns that same value from toContractTheorem, and offers no expressions for checking.
 */
package kiv.parser

import kiv.spec.ContractTheorem

case class PreContractTheorem(theoremname: StringAndLocation, specname: Option[StringAndLocation], instname: Option[StringAndLocation], baseContract: StringAndLocation, contracttheorem: ContractTheorem) extends PreTheorem {
  override def contracttheoremp: Boolean = true
  def toContractTheorem: ContractTheorem = contracttheorem
  def getAllPreExprs: List[PreExpr] = Nil
}
