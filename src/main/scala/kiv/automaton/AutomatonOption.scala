package kiv.automaton

import kiv.util.KivType

/** An option of an automaton specification; it changes which axioms and proof obligations are
  * generated (see TheoremGeneratorEnv). */
abstract class AutomatonOption extends KivType
