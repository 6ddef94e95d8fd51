package kiv.automaton

/** Suppresses all definedness proof obligations. */
case object NoDefinednessAutomatonOption extends AutomatonOption
