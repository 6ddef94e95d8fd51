package kiv.parser

object PreTheorems {
  /** Splits theorems into sequent theorems and contract theorems, keeping their order. */
  def splitPreTheoremTypes(pretheorems: List[PreTheorem]): (List[PreSeqTheorem], List[PreContractTheorem]) =
    (pretheorems collect { case t: PreSeqTheorem => t }, pretheorems collect { case t: PreContractTheorem => t })
}
