package kiv.tl

import kiv.expr.{Expr, LastExc, PExpr}
import kiv.prog.{Await, Exprprog, Itlchoose, Itlif0, Itllet, Itlpor, Itlwhile, Parasg1, Prog, Throw0}
import kiv.util.Primitive.detunion

/**
 * Mixed into PExpr: whether formulas and programs take steps.
 */
trait HasStepsPExpr {
  this: PExpr =>

  /**
   * The exception formulas (lastexc) of the program that can be reached without a step: a throw
   * ends the run with lastexc of its exception, a formula as program brings its own; the
   * constructs that take a step first (as in calledprocs_without_step) bring none; the others
   * those of their parts. An expression is its own.
   */
  def prog_non_step_lastexc_exprs: List[Expr] = this match {
    case Throw0(op, _) => List(LastExc(Some(op)))
    case Exprprog(fma) => List(fma)
    case _: Itlif0 | _: Itlwhile | _: Itllet | _: Itlchoose | _: Itlpor | _: Parasg1 | _: Await => Nil
    case prog: Prog =>
      var parts: List[PExpr] = Nil
      prog.mapsubprogs(pe => { parts = parts :+ pe; pe })
      parts.foldLeft(List[Expr]())((exprs, part) => detunion(exprs, part.prog_non_step_lastexc_exprs))
    case expr: Expr => List(expr)
    case _ => Nil
  }

  /**
   * Whether the formula, in the antecedent, makes the interval take steps; falp only where it
   * surely takes none: last and false, a conjunction with such a conjunct, a disjunction of
   * such disjuncts.
   */
  def fma_steps_antp: HasStepsPExpr.Stepsinfo = this match {
    case phi: Expr =>
      HasStepsPExpr.Stepsinfo(phi.lastp || phi.falsep ||
        (phi.conp && (phi.fma1.fma_steps_antp.falp || phi.fma2.fma_steps_antp.falp)) ||
        (phi.disp && phi.fma1.fma_steps_antp.falp && phi.fma2.fma_steps_antp.falp))
    case _ => HasStepsPExpr.Stepsinfo(false)
  }
}

object HasStepsPExpr {
  /** falp: surely no step. */
  case class Stepsinfo(falp: Boolean)
}
