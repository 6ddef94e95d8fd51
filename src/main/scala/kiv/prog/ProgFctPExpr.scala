package kiv.prog

import kiv.expr._
import kiv.signature.GlobalSig
import kiv.util.{Basicfuns, Typeerror}

/**
 * Functions on the statements of programs, for all PExprs: a part of a program that is no
 * composition (an expression, an application) is a single statement.
 */
trait ProgFctPExpr { self: PExpr =>

  /**
   * The statements of a composition from left to right (nested compositions are flattened).
   */
  def flatten_comp: List[PExpr] = self match {
    case Comp(prog1, prog2) => prog1.flatten_comp ::: prog2.flatten_comp
    case _ => List(self)
  }

  /** The first statement: the leading statement of the first part of a composition. */
  def leading_stm: Prog = self match {
    case Comp(prog1, _) => prog1.leading_stm
    case p: Prog => p
    case _ => throw Typeerror(List("leading_stm: " + self + " is no program"))
  }

  /**
   * The statement that runs first: as leading_stm, but for an assignment x := p of the result of
   * a program p (a call) it is the leading statement of p.
   */
  def leading_seq_stm: Prog = self match {
    case Comp(prog1, _) => prog1.leading_seq_stm
    case Parasg1(List(Asg(_, t))) if !t.exprp => t.leading_seq_stm
    case p: Prog => p
    case _ => throw Typeerror(List("leading_seq_stm: " + self + " is no program"))
  }

  /**
   * Replaces the leading statement (see leading_stm) by bagnew; None removes it. Fails if
   * nothing of the program remains.
   */
  def repl_leading_stm_nostep(bagnew: Option[PExpr]): PExpr = {
    def repl(p: PExpr): Option[PExpr] = p match {
      case Comp(prog1, prog2) => Some(repl(prog1).map(Comp(_, prog2)).getOrElse(prog2))
      case _: Prog => bagnew
      case _ => throw Typeerror(List("repl_leading_stm: " + p + " is no program"))
    }
    repl(self).getOrElse(Basicfuns.fail)
  }

  /**
   * As repl_leading_stm_nostep, with the label of the step taken: a sequential program has no
   * step labels, so it is true.
   */
  def repl_leading_stm_step(bagnew: Option[PExpr]): (Expr, PExpr) = (GlobalSig.true_op, repl_leading_stm_nostep(bagnew))

  /**
   * As leading_seq_stm, but also descends into the protected program of a try-catch; the flag
   * tells whether the statement stands in one.
   */
  def leading_seq_stm_ext: (Prog, Boolean) = self match {
    case Comp(prog1, _) => prog1.leading_seq_stm_ext
    case TryCatch(prog, _) => (prog.leading_seq_stm_ext._1, true)
    case _ => (leading_seq_stm, false)
  }

  /** The program part with the variables vars replaced by terms (see SubstReplPExpr.repl). */
  def replace_prog(vars: List[Xov], terms: List[Expr], trp: Boolean): PExpr = self.repl(vars, terms, trp)

  /** The assignment x := call at the start of the program (x is the variable of the call's result). */
  def toplevel_callasg: Option[Assign] = self match {
    case Comp(prog1, _) => prog1.toplevel_callasg
    case Parasg1(List(asg @ Asg(_, t))) if t.anycallp => Some(asg)
    case _ => None
  }

  /**
   * Splits the composition of this and rest into its first statement and the rest of the
   * statements.
   */
  def split_comp(rest: PExpr): (PExpr, PExpr) = self match {
    case Comp(prog1, prog2) => prog1.split_comp(Comp(prog2, rest))
    case _ => (self, rest)
  }

  /** The procedures called (each once), see CalledprocsProg. */
  def get_procnames: List[Proc] = {
    Calledprocs.reset()
    self.calledprcs()
    Calledprocs.getcalled._1
  }

  /** All calls (a procedure called twice appears twice), see CalledprocsProg. */
  def get_calls: List[Call] = {
    Calledprocs.resetcalls()
    self.clls()
    Calledprocs.getcalls
  }

  /**
   * Heuristic weight of a program formula with this program: a leading call weighs 4 plus one
   * more than the weight of each value parameter, every other program 10.
   */
  def calc_prog_value: Int = {
    val stm = leading_seq_stm
    if (stm.anycallp && stm.apl.avalueparams.forall(_.exprp))
      stm.apl.avalueparamsAsExprs.foldLeft(4) { case (res, x) => res + 1 + x.termvalue }
    else 10
  }
}
