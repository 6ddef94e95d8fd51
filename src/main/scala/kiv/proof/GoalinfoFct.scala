package kiv.proof

/** Functions on goalinfos. */
object GoalinfoFct {
  /** Heuristic name recorded for steps done by the user. */
  val interactive_heu: String = "Interactive"
  /** Heuristic name recorded for steps done by the system itself. */
  val system_heu: String = "System"
}
