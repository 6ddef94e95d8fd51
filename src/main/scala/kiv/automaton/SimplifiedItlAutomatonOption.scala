package kiv.automaton

/** Generates the simplified ITL form of the automaton axioms. */
case object SimplifiedItlAutomatonOption extends AutomatonOption
