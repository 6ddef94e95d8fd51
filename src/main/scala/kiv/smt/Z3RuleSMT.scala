package kiv.smt

import kiv.smt.SMTSolver.SolverType

/** The SMT rule "z3" (solver Z3, model search true, quantifier elimination false, debug info false). */
object Z3RuleSMT extends Rule("z3", SolverType.Z3, true, false, false)
