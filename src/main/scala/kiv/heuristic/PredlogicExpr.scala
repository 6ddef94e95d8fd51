package kiv.heuristic

import kiv.expr.{Expr,Xov}

trait PredlogicExpr { self : Expr =>
def flop_match_term(pattern_quant : List[(Xov,Int)], formula_term : Expr, formula_quant : List[(Xov,Int)]) : Boolean =
   // Both sides count as atomic when the pattern is a variable or constant and the formula term is
   // a variable or constant.
   if ((self.xovp || self.constp) && (formula_term.xovp || formula_term.constp)) {
     val pattern_quant_type = Predlogic.quant_type(self, pattern_quant)
     val formula_quant_type = Predlogic.quant_type(formula_term, formula_quant)
     // Type 0 on either side rejects the match, type 1 on either side accepts any partner, and
     // otherwise only equal terms match.
     pattern_quant_type != 0 && formula_quant_type != 0 &&
     (pattern_quant_type == 1 || formula_quant_type == 1 || self == formula_term)
   }
   else if (formula_term.xovp || formula_term.constp)
     Predlogic.quant_type(formula_term, formula_quant) == 1
   else if (self.xovp || self.constp)
     Predlogic.quant_type(self, pattern_quant) == 1
   else
     // Applications match only when they have the same function symbol and their argument lists
     // match pairwise.
     self.fct == formula_term.fct &&
     Predlogic.flop_match_termstar(self.termlist, pattern_quant, formula_term.termlist, formula_quant)
         }
