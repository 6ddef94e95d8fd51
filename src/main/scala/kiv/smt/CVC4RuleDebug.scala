package kiv.smt

import kiv.smt.SMTSolver.SolverType

/** The SMT rule "cvc4-debug" (solver CVC4, model search true, quantifier elimination false, debug info true). */
object CVC4RuleDebug extends Rule("cvc4-debug", SolverType.CVC4, true, false, true)
