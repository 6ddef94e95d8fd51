package kiv.lemmabase

import kiv.spec.Theorem

object GenerateContractTheorems {
  /** The theorems stating that the refined operations satisfy the contracts found in the base. */
  def generateTheoremsFromContracts[C, P, O](contracts: List[(C, Option[P])], obligations: O,
                                            finding: FindBaseContracts): List[Theorem] = ???
}
