package kiv.smt

import kiv.smt.SMTSolver.SolverType

/** The SMT rule "cvc4-qe" (solver CVC4, model search false, quantifier elimination true, debug info false). */
object CVC4RuleQE extends Rule("cvc4-qe", SolverType.CVC4, false, true, false)
