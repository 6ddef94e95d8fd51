package kiv.prog

import kiv.util.KivType

/**
 * Where an assertion holds: everywhere, in the named proofs or in the named specifications.
 */
abstract class AssertionScope extends KivType {
  /** The scope names one of the proofs. */
  def scopeContainsSomeProofname(names: List[String]): Boolean = this match {
    case ProofScope(proofNames) => proofNames.exists(names.contains)
    case _ => false
  }
}
