package kiv.tl

import kiv.proof.Seq

/**
 * The preparation of a temporal goal for a step of the calculus.
 */
object PrepareToplevel {

  /**
   * Brings the temporal formulas of the one premise into the conjunctive normal form of a
   * step (one tl-cnf/tl-dnf per formula) and splits it into its cases. Not given by the files
   * yet.
   */
  def seq_calc_cnf_once_fun(state: Tlstate[List[Seq]]): Tlstate[List[Seq]] = ???
}
