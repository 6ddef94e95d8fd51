package kiv.rewrite

import kiv.expr._
import kiv.util.Basicfuns
import kiv.util.Basicfuns.orl
import kiv.util.Primitive.get_duplicates_eq

trait MtermFctExpr { this : Expr =>

  /** Constructs from e(e2)..(en) the pair (e,[en,...,e2])
   * @return The head and the list containing the arguments in reverse order. */
  def split_ap : (Expr, List[List[Expr]]) =
  {   var fun : Expr = this; var arglis = new scala.collection.mutable.ListBuffer[List[Expr]]();
      // For f(a)(b, c) the result is (f, [[b, c], [a]]).
      while(fun.app) { arglis = arglis :+ fun.termlist; fun = fun.fct; }

      (fun, arglis.toList)
    }

  /** Flattens e(e2)..(en) into its leading operation and all arguments
   * @return The leading operation, all arguments in order,
   * and the number of argument lists plus one. */
  def split_ap_flat : (InstOp, List[Expr], Int) =
    // For f(a)(b, c) the result is (f, [a, b, c], 3). The innermost head must be an InstOp.
    if(instopp) (this.asInstanceOf[InstOp], Nil, 1)
    else { val (leadingop, allargs, succarglino) = fct.split_ap_flat
           (leadingop, allargs:::termlist, 1+succarglino)
    }

  /**
   * The leading function followed by all arguments, then rest: for p(a)(b) and rest [c] the
   * result is [p, a, b, c]. This is how the forward functions take a literal apart.
   */
  def flatten_fw_term(rest: List[Expr]): List[Expr] =
    if (app) fct.flatten_fw_term(termlist ::: rest) else this :: rest

  /**
   * True when both sides are different operations applied to pairwise distinct variables. Any
   * failure gives false. It is computed once per expression.
   */
  lazy val simpleeqp = orl(
      { val (ter1, ter2) = (term1, term2)
        val (op1, op2) = (MtermFct.getop(ter1), MtermFct.getop(ter2))
        if(op1 == op2) throw Basicfuns.fail
        get_duplicates_eq(MtermFct.getvarterms(ter1):::MtermFct.getvarterms(ter2)).isEmpty
      },
    false)

}
