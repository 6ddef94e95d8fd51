package kiv.spec

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.printer.Prettyprint.lformat
import kiv.util.KivType

/**
 * The constraint that the parameters are the terms params and the conditions conds hold, for
 * some values of the variables qvars (allvs are all variables of the constraint).
 */
case class DefConstraint(qvars: List[Xov], allvs: List[Xov], params: List[Expr], conds: List[Expr]) extends KivType {
  /** the constraint as formula over the parameter variables */
  def toFormula(paramvars: List[Xov]): Expr =
    FormulaFct.mk_t_f_ex(qvars, AxiomsToDefinition.mk_t_f_con_eq(paramvars, params, FormulaFct.mk_t_f_conjunction(conds)))

  def pprint(paramvars: List[Xov]): String =
    lformat("~{~A~^, ~} = ~{~A~^, ~} with ~{~A~^ ∧ ~}", paramvars, params, conds)
}
