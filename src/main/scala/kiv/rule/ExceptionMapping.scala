package kiv.rule

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, Expr, Op, OpExceptionSpecification}
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_dis}
import kiv.signature.GlobalSig

/**
 * Combines the exception specifications of two program formulas about the same call (contract
 * rules): per exception operation the two formulas are joined, an operation missing on one side
 * takes that side's default formula. A side without a default specification adds nothing (its
 * default is the neutral formula of the join).
 */
object ExceptionMapping {

  private def combine(l1: List[ExceptionSpecification], l2: List[ExceptionSpecification],
                      join: (Expr, Expr) => Expr, neutral: Expr): List[ExceptionSpecification] = {
    def default_of(l: List[ExceptionSpecification]): Option[Expr] =
      l.collectFirst { case DefaultExceptionSpecification(f) => f }
    def op_fma(l: List[ExceptionSpecification], op: Op): Option[Expr] =
      l.collectFirst { case OpExceptionSpecification(o, f) if o == op => f }
    val ops = (l1 ::: l2).collect { case OpExceptionSpecification(o, _) => o }.distinct
    val d1 = default_of(l1)
    val d2 = default_of(l2)
    val opspecs = ops.map(op => OpExceptionSpecification(op,
      join(op_fma(l1, op).orElse(d1).getOrElse(neutral), op_fma(l2, op).orElse(d2).getOrElse(neutral))))
    val defspec = (d1, d2) match {
      case (None, None) => Nil
      case _ => List(DefaultExceptionSpecification(join(d1.getOrElse(neutral), d2.getOrElse(neutral))))
    }
    opspecs ::: defspec
  }

  /** Disjunctive combination (the succedent rule: one of the two must hold). */
  def disExceptionsContractCall(l1: List[ExceptionSpecification], l2: List[ExceptionSpecification]): List[ExceptionSpecification] =
    combine(l1, l2, mk_t_f_dis, GlobalSig.false_op)

  /** Conjunctive combination (the antecedent rule: both hold). */
  def conExceptionsContractCall(l1: List[ExceptionSpecification], l2: List[ExceptionSpecification]): List[ExceptionSpecification] =
    combine(l1, l2, mk_t_f_con, GlobalSig.true_op)
}
