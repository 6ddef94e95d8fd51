package kiv.smt

import kiv.smt.SMTSolver.SolverType
import kiv.util.Usererror

/** The solvers this build can talk to: Z3 through its Java interface. */
object SolverFactory {
  def available(solvertype: SolverType.Value): Boolean = solvertype match {
    case SolverType.Z3 => solver.Z3Java.checkAvailability
    case _ => false
  }

  def apply(solvertype: SolverType.Value): SMTSolver = solvertype match {
    case SolverType.Z3 => solver.Z3Java
    case other => throw Usererror(List("No interface to the SMT solver " + other + " in this build."))
  }
}
