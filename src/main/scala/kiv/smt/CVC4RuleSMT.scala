package kiv.smt

import kiv.smt.SMTSolver.SolverType

/** The SMT rule "cvc4" (solver CVC4, model search true, quantifier elimination false, debug info false). */
object CVC4RuleSMT extends Rule("cvc4", SolverType.CVC4, true, false, false)
