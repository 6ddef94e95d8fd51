package kiv.smt

import kiv.expr.{Expr, Op, TyCo, Xov}
import kiv.lemmabase.Lemmainfo0

/**
 * An SMT solver: what it supports, and the check whether a goal formula together with axioms
 * over uninterpreted sorts and operations, data types, arrays and lists is satisfiable. It
 * returns the input given to the solver (for debugging) and the result.
 */
abstract class SMTSolver {
  def features: Set[SMTSolver.Features.Value]
  def checkAvailability: Boolean

  def checkSatisfiability(goal: Expr,
                          goalname: String,
                          uninterpretedSorts: Set[TyCo],
                          uninterpretedOps: Set[Op],
                          axioms: List[(KIVLemmaName, Lemmainfo0)],
                          dataTypes: List[OldDatatype],
                          unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                          listInstances: List[ListInstance],
                          setInstances: List[SetInstance],
                          runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                          timeout: Int): (String, SMTSolver.Output)
}

object SMTSolver {
  object SolverType extends Enumeration {
    type Type = Value
    val Z3, CVC4 = Value
  }

  object ReturnStatus extends Enumeration {
    type Type = Value
    val Proved, Counterexample, Inconsistent, Unknown, Timeout = Value
  }

  object RuntimeOptions extends Enumeration {
    type Type = Value
    val QuantifierElimination, TraceQI, AssumeSatisfiable = Value
  }

  object Features extends Enumeration {
    type Type = Value
    val FreeDatatypes, NonfreeDatatypes, LinearArithmetic, NonlinearArithmetic, Lists, Sets, Sequences,
        UnconstrainedArrays, Model, UnsatCore = Value
  }

  /** A quantified axiom as the solver reports it: its name, formula and the patterns it used. */
  case class Quantifier(name: Option[String], formula: String, patterns: List[String])

  /** One instantiation of a quantifier, with the terms bound to its variables. */
  case class QuantifierInstance(quantifier: Quantifier, binding: List[String]) extends SMTLibLine

  /**
   * A model: the interpretation of the operations (parameters and body), of the free variables,
   * and the universes of the sorts.
   */
  case class Model(opModelMap: Map[Op, (List[Xov], Expr)], xovModelMap: Map[Xov, Expr], datatypes: List[OldDatatype]) {
    override def toString: String = {
      val xovs = xovModelMap.toList.map { case (x, v) => kiv.printer.Prettyprint.xpp(x) + " = " + kiv.printer.Prettyprint.xpp(v) }
      val ops = opModelMap.toList.map { case (op, (vl, body)) =>
        op.opsym.name + (if (vl.isEmpty) "" else vl.map(kiv.printer.Prettyprint.xpp(_)).mkString("(", ", ", ")")) +
          " = " + kiv.printer.Prettyprint.xpp(body) }
      (xovs ::: ops).mkString("\n")
    }
  }

  /**
   * The result of a solver run: the status, the output of the solver process, the lines of its
   * trace, the axioms it used (the unsat core), and a model if one was found.
   */
  case class Output(status: ReturnStatus.Value, process: ProcessResult, trace: List[SMTLibLine],
                    usedLemmas: Set[KIVLemmaName], model: Option[Model]) {
    def quantifierInfo: List[QuantifierInstance] = trace.collect { case q: QuantifierInstance => q }
  }
}
