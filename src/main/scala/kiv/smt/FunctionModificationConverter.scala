package kiv.smt

import kiv.expr._
import kiv.lemmabase.{Lemmabase, SpeclemmabaseList}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.config

/**
  * Replaces function modifications by lambda expressions.
  *
  */
object FunctionModificationConverter {

  import FormulaPattern._

  def removemodfuns(base: Lemmabase) : Lemmabase =
    base.mapBase(_.applySeqandSMTInfo(removeModfun))

  def apply(exportSpec: ExportSpec) : ExportSpec = {
    val newSpecbases = SpeclemmabaseList.toSpeclemmabaseList(
      exportSpec.allspecbases).mapBases(removemodfuns _)

    exportSpec.copy(specbases = newSpecbases)
  }

  def apply(goalState: GoalTransformationState) : GoalTransformationState = {
    val newSequent = goalState.goal.mapFmas(removeModfun)
    goalState.copy(goal = newSequent)
  }

  def removeModfun(e : Expr) : Expr = {
    /*
      Replaces f(args := v) by (lambda x1, ..., xn. if x1 = args(0) and ... and xn = args(n-1) then v else f(x1, ..., xn)),
      unless monadic functions are converted to unconstrained arrays and the modification has exactly one argument.
     */
    ToolBox.replaceHOL(e) (replaceFun(e))
  }

  private def replaceFun(e1: Expr) : PartialFunction[Expr, Expr] = {
    case FunctionModification(fun, args, value)
      // With the unconstrained-array option on, one-argument modifications do not match here.
      if !config.smt.monadicFunctionToUnconstrainedArray || args.length != 1  =>

      // Fresh variables are chosen against the whole expression e1, not only this modification, so
      // the lambda binders capture no variable of e1.
      val patvars = e1.vars
      val forbidden = e1.allvars

      // x1, x2, x3
      val initialVars = args.zipWithIndex.map(e => Xov(Symbol("arg" + e._2), e._1.typ, false))
      // Base names arg0, arg1, ... take the type of the matching argument and are renamed wherever
      // they clash with patvars or forbidden.
      val newVars = DefNewSig.new_xov_list(initialVars, patvars, forbidden, false)
      // true and x1=args(0) and x2=args(1) and x3=args(2)
      val newVarsEqArgs = newVars.zip(args).foldLeft[Expr](GlobalSig.true_op)((condition, xovPair) => Con(condition, Eq(xovPair._1, xovPair._2)))

      // lambda x1, x2, x3. if x1=args(0) and ... then value else fun(x1, x2, x3)
      Lambda(newVars, Ite(newVarsEqArgs, value, Ap(fun, newVars)))
  }

}
