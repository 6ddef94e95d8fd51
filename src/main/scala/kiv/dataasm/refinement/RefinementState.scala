package kiv.dataasm.refinement

import kiv.expr.{Expr, Xov}
import kiv.prog.Prog
import kiv.spec.DataASMSpec7

/**
 * The states of a data ASM refinement of exportSpec (abstract) by importSpec (concrete): the state
 * variables, the static lambda variables that stand for them in the proof obligations, the
 * abstraction relation and the invariants over the lambda variables.
 */
class RefinementState(val exportSpec: DataASMSpec7, val importSpec: DataASMSpec7, val abstraction: Expr,
                      val aLambdaVars: List[Xov], val cLambdaVars: List[Xov]) {

  /** The abstract state without the thread id, which the lambda variables aLambdaVars stand for. */
  val sStateVarsNoTid: List[Xov] = exportSpec.globalFullStateWithoutTid
  val aStateVars: List[Xov] = (exportSpec.threadid.toList ::: sStateVarsNoTid).distinct
  /** The concrete state without the thread id, which the lambda variables cLambdaVars stand for. */
  val cStateVarsNoTid: List[Xov] = importSpec.globalFullStateWithoutTid
  val cStateVars: List[Xov] = (importSpec.threadid.toList ::: cStateVarsNoTid).distinct
  val allStateVars: List[Xov] = (aStateVars ::: cStateVars).distinct

  /** The concrete state replaced by its lambda variables. */
  def replLambdaVarsC(expr: Expr): Expr = expr.repl(cStateVarsNoTid, cLambdaVars, true)
  def replLambdaVarsC(prog: Prog): Prog = prog.replace_prog(cStateVarsNoTid, cLambdaVars, true)
  /** The abstract state replaced by its lambda variables. */
  def replLambdaVarsA(expr: Expr): Expr = expr.repl(sStateVarsNoTid, aLambdaVars, true)
  def replLambdaVarsA(prog: Prog): Prog = prog.replace_prog(sStateVarsNoTid, aLambdaVars, true)

  /** The invariants of the abstract and the concrete data ASM over the lambda variables. */
  lazy val aInstInvs: List[Expr] = exportSpec.dataasmtype.invariants.map(inv => replLambdaVarsA(inv.expr))
  lazy val cInstInvs: List[Expr] = importSpec.dataasmtype.invariants.map(inv => replLambdaVarsC(inv.expr))
}
