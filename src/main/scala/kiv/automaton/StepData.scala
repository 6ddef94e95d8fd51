package kiv.automaton

/** The data from which TheoremGeneratorEnv builds the step proof obligations of one step. */
abstract class StepData
