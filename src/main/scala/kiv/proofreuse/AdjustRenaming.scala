package kiv.proofreuse

import kiv.expr.Xov
import kiv.proof.Seq

/**
 * The renaming of variables from an old proof to the new goal (old variables, new variables),
 * kept up to date while a proof is replayed.
 */
object AdjustRenaming {
  /** The renaming of the variables of the old conclusion to those of the new theorem. */
  def init_renaming(oldconcl: Seq, theorem: Seq): (List[Xov], List[Xov]) = ???

  /** The renaming for a premise, from the renaming for the conclusion of the step. */
  def adjust_optren(oldconcl: Seq, oldpremconcl: Seq, optren: Option[(List[Xov], List[Xov])], newconcl: Seq,
                    newprem: Seq): Option[(List[Xov], List[Xov])] = ???
}
