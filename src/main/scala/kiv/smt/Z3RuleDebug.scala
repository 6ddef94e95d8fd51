package kiv.smt

import kiv.smt.SMTSolver.SolverType

/** The SMT rule "z3-debug" (solver Z3, model search true, quantifier elimination false, debug info true). */
object Z3RuleDebug extends Rule("z3-debug", SolverType.Z3, true, false, true)
