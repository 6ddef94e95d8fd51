package kiv.spec

import kiv.prog.OperationContract
import kiv.util.KivType

/**
 * A theorem stating that an operation satisfies a contract: its name, the specification and
 * instance the contract is taken from (if given), the name of the base contract and the contract.
 */
case class ContractTheorem(theoremname: String, specname: Option[String], instname: Option[String], basecontract: String,
                           contract: OperationContract) extends KivType
