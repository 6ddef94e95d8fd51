/*
 * Members mixed into Expr that turn box formulas into diamonds and compute heuristic integer
 * weights for formulas. calc_value picks a weight by formula kind, building on termvalue for
 * argument terms.
 */
package kiv.instantiation

import kiv.expr._

trait FindInstsBasicExpr { this : Expr =>

  def box_to_dia : Expr = {
    val posfma = if (negp) fma else this
    val formula = posfma.fma
    val negexceptions = posfma.exceptions map (_ match {
      case DefaultExceptionSpecification(f) => DefaultExceptionSpecification(FormulaFct.mk_t_f_neg(f))
      case OpExceptionSpecification(o,f) => OpExceptionSpecification(o,FormulaFct.mk_t_f_neg(f))
    })
    val diafma = ExprConstrs.mkdia(posfma.prog,
      FormulaFct.mk_t_f_neg(formula),
      negexceptions)
    // A non-negated input gets the diamond, with its formula and exceptions negated, wrapped in a
    // negation. A negated input has both negations cancel, so the diamond is returned bare.
    if (negp) diafma else Exprfuns.mkneg(diafma)
  }

  def termvalue : Int = if (!fcttermp) 0
                  else if (termlist.exists(_.fcttermp)) 2
                  else 1

  def calc_value_plfma : Int =
    if (negp) fma.calc_value_plfma
    else if (app) {
      val (fc, args) = split_ap
      val flatargs = args.flatten
      // Example: a non-lambda head with two argument groups holding three terms of termvalue 1
      // gives (2-1)*2 + 0 + 3 + 3 = 8.
      val len = flatargs.length
      (args.length-1)*2+ (if (fc.lambdap) 2 else 0) + flatargs.foldLeft(0){ case (res,x) => res+x.termvalue }+
        (if (len<3) 2 else if (len<5) 3 else 4)
    }
    else if (opp) 2
    else if (allp || exp) 4
    else 3

  def calc_value_restriction : Int =
    prog.apl.avalueparamsAsExprs.foldLeft(4){ case (res,x) => res + 1 + x.termvalue }

  // heuristic weight of the formula; 10 for all other formulas
  def calc_value : Int =
    if (plfmap) calc_value_plfma
    else if (is_restriction_fma) calc_value_restriction
    else if (WPFmap) prog.calc_prog_value
    else if (negp && fma.WPFmap) fma.prog.calc_prog_value
    else 10

}
