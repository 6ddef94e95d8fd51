package kiv.automaton

/** Expands the local state ls into its components when an action mentions the thread id. */
case object ExpandStateAutomatonOption extends AutomatonOption
