package kiv.proof

import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase

/** A sequent as the goal of a proof. */
trait AnalyseSeq { self: Seq =>

  /**
   * The proof that starts with the sequent: the sequent itself as its only premise, with the goal
   * info for starting a proof.
   */
  def analyse_seq(base: Lemmabase, sysinfo: Systeminfo): (Tree, List[Goalinfo]) =
    (self, kiv.rule.RuleGenerator.fit_prems(List(self), Goalinfo.default_goalinfo))
}
