package kiv.lemmabase

import kiv.command.Beginproofcmdparam
import kiv.kivstate.Devinfo

trait BeginProofDevinfo { self: Devinfo =>
  /**
   * Starts (or continues) the proof of the lemma the parameter names: its proof is loaded, the
   * simplifier data of the unit is adjusted to the lemma and the tree is shown.
   */
  def devinput_begin_proof_arg(param: Beginproofcmdparam): Devinfo = ???
}
