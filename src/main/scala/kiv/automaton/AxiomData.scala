package kiv.automaton

/** The data from which TheoremGeneratorEnv builds the step axioms of one operation or step. */
abstract class AxiomData
