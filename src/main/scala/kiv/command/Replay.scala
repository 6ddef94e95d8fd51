package kiv.command

import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.simplifier.Csimprule

/** The replay heuristic and the data it takes from the proof being replayed. */
object Replay {
  /** the heuristics while a proof is replayed: only the replay heuristic */
  def replay_heuristic: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)] =
    List(("Replay", (devinfo: Devinfo) => devinfo, kiv.proofreuse.Replay.h_replay_proof _))

  /** The local simplifier and forward rules used in the old proof tree (with its goal infos). */
  def compute_locsfseqs(goalinfos: List[Goalinfo], tree: Tree, sysinfo: Systeminfo, base: Lemmabase): List[Csimprule] = ???
}
