package kiv.smt

import kiv.smt.SMTSolver.SolverType

/** The SMT rule "z3-qe" (solver Z3, model search false, quantifier elimination true, debug info false). */
object Z3RuleQE extends Rule("z3-qe", SolverType.Z3, false, true, false)
