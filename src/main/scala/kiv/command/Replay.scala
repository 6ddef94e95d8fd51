package kiv.command

import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.simplifier.{Csimpforward, Csimprule, Csimpseq}

/** The replay heuristic and the data it takes from the proof being replayed. */
object Replay {
  /** the heuristics while a proof is replayed: only the replay heuristic */
  def replay_heuristic: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)] =
    List(("Replay", (devinfo: Devinfo) => devinfo, kiv.proofreuse.Replay.h_replay_proof _))

  /**
   * The local simplifier and forward rules used in the old proof tree (with its goal infos): a
   * step that used a local lemma has the lemma's sequent as a premise whose goal info (same
   * position in premise order) says so. Simplifier rules (with or without feature) come back as
   * Csimpseq, forward rules as Csimpforward, each once, in premise order.
   */
  def compute_locsfseqs(goalinfos: List[Goalinfo], tree: Tree, sysinfo: Systeminfo, base: Lemmabase): List[Csimprule] =
    tree.prems.zip(goalinfos).flatMap { case (seq, ginfo) =>
      val gti = ginfo.goaltypeinfo
      if (gti.localsimptypeinfop() || gti.localsimptypeinfowithfeaturep()) List(Csimpseq(seq))
      else if (gti.localforwardtypeinfop()) List(Csimpforward(seq))
      else Nil
    }.distinct
}
