/*
 * Finds and rewrites subexpressions of a formula by following an integer path from its root, one
 * step per list element, through quantifier and lambda bodies, application functions and
 * arguments, and programs under diamond, box and strong-diamond modalities. find_expr_to_path_h
 * collects candidate subterms, each paired with its unused path, plus a flag telling whether the
 * descent entered a program. replace_expr_at_path_h follows the same path, puts new_xpr at its end
 * and rebuilds each enclosing node with its own constructor. It also returns the rules from
 * equal_mod_ac. Steps it cannot take throw fail, or a Typeerror when an if-test is not an Expr.
 */
package kiv.rule

import kiv.expr.{Boxe, Diae, Expr, Sdiae}
import kiv.expr.ExprConstrs._
import kiv.prog.{Comp, If}
import kiv.prog.ProgConstrs._
import kiv.printer.Prettyprint
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule
import kiv.util.{Basicfuns, Primitive, Typeerror}
import Primitive._
import Basicfuns._

/**
 * The self-type means predicates such as opp, allp and app, and accessors such as fma, vl and
 * termlist, all refer to the expression being searched.
 */
trait RewriteLemmaExpr {
  this: Expr =>

  /*# mlpublic*/
  def find_expr_to_path_h(path: List[Int]): (List[(Expr, List[Int])], Boolean) = path match {
    case List()      => (List((this, List())), false)
    // An operator node ends the descent and is returned with the whole unused path.
    case _ if opp    => (List((this, path)), false)
    case _ if (allp || exp) =>
      val (ress, inprog) = fma.find_expr_to_path_h(path.tail)
      (ress.filter(res => disjoint_eq(res._1.free, vl)), inprog)
    case _ if lambdap =>
      val (ress, inprog) = lambdaexpr.find_expr_to_path_h(path.tail)
      (ress.filter(res => disjoint_eq(res._1.free, vl)), inprog)
    case _ if (diap || boxp || sdiap) && path.head == 0 && path.length >= 2 =>
      val prg = prog
      // Path 0,1,0,i,rest selects value parameter i of a call. The flag becomes true whatever the
      // inner search reported.
      if ((prg.callp || prg.bcallp) && path.length > 3 && path(1) == 1 && path(2) == 0) {
        val (res, _) = prg.apl.avalueparamsAsExprs(path(3)).find_expr_to_path_h(path.drop(4))
        (res, true)
      } else if (prg.compp && path.length > 2 && path(1) == 0) Diae(prg.prog1, fma, exceptions).find_expr_to_path_h(path.tail)
      else if (prg.ifp && path.length > 2 && path(1) == 0) {
        // The test is searched with path.tail, which still begins with the 0 step.
        if (prg.bxp.exprp) {
          val bxp = prg.bxp.asInstanceOf[Expr]
          val (res, _) = bxp.find_expr_to_path_h(path.tail)
          (res, true)
        } else throw Typeerror(Prettyprint.xformat("Error in RewriteLemma: If-bxp should be an Expr but is ~A.", prg.bxp))
      }
      else (List(), false)
    case _ if app =>
      if (path.head == 0) {
        val (res1, inprog1) = fct.find_expr_to_path_h(path.tail)
        // For connectives only the function's candidates are kept. An equation yields only itself.
        // Any other application puts itself ahead of the function's candidates.
        if (conp || disp || impp || itep || equivp || negp) (res1, inprog1)
        else if (itep || eqp) (List((this, path)), false)
        else ((this, path) :: res1, inprog1)
      } else {
        val carpath = path.head
        val cdrpath = path.tail
        if (carpath > 1) throw fail
        if (cdrpath.isEmpty) throw fail
        val cadrpath = cdrpath.head
        val cddrpath = cdrpath.tail
        // Example: path 1,2,rest on an application with three arguments descends into the third
        // one (index 2) with rest. A first step above 1 or an index past the end throws fail.
        if (1 + cadrpath > termlist.length) throw fail
        termlist(cadrpath).find_expr_to_path_h(cddrpath)
      }
    case _           => (List(), false)
  }
  /*# end*/

  /*# mlpublic*/
  def replace_expr_at_path_h(pat_xpr: Expr, new_xpr: Expr, path: List[Int], acilist: ACIList): (Expr, List[Csimprule], Boolean) =
    path match {
      // The whole node is replaced, and equal_mod_ac gives the rules under which this equals
      // pat_xpr modulo the AC list.
      case List()   => (new_xpr, equal_mod_ac(pat_xpr, acilist), false)
      case _ if opp => (new_xpr, equal_mod_ac(pat_xpr, acilist), false)
      case _ if allp || exp || lambdap =>
        //sanity check
        if (!disjoint_eq(pat_xpr.free, vl)) throw fail
        // The rewritten body is wrapped again in the same binder with the same vl.
        val old_sub = if (lambdap) lambdaexpr else fma
        val new_sub = old_sub.replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
        (if (allp) mkall(vl, new_sub._1) else if (exp) mkex(vl, new_sub._1) else mklambda(vl, new_sub._1),
          new_sub._2, new_sub._3)
      case _ if (diap || boxp || sdiap) && 0 == path.head && path.length >= 2 =>
        val prg1 = prog
        if (prg1.callp && path.length > 3 && path(1) == 1 && path(2) == 0) {
          val new_sub = prog.apl.avalueparamsAsExprs(path(3)).replace_expr_at_path_h(pat_xpr, new_xpr, path.drop(4), acilist)
          val newcall =
            // Only callp is accepted here. The new argument is written back by set at one more
            // than the index read above, and the original modality wraps the new call.
            mkcall(prg1.proc, mkapl(set(1 + path(3), new_sub._1, prg1.apl.avalueparams), prg1.apl.avarparams, prg1.apl.aoutparams))
          (if (diap) Diae(newcall, fma, exceptions) else if (sdiap) Sdiae(newcall, fma, exceptions) else Boxe(newcall, fma, exceptions), new_sub._2, true)
        } else if (prg1.compp && path(1) == 0) {
          // The first program of the sequence is rewritten inside a temporary diamond, and its
          // program is then recombined with prog2.
          val (newdia, simps, _) = Diae(prg1.prog1, fma, exceptions).replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
          val newprg             = Comp(newdia.prog, prg1.prog2)
          (if (diap) Diae(newprg, fma, exceptions) else if (sdiap) Sdiae(newprg, fma, exceptions) else Boxe(newprg, fma, exceptions), simps, true)
        } else if (prg1.ifp && path(1) == 0) {
          if (prg1.bxp.exprp) {
            val bxp     = prg1.bxp.asInstanceOf[Expr]
            val new_sub = bxp.replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
            val newif   = If(new_sub._1, prg1.prog1, prg1.prog2)
            (if (diap) Diae(newif, fma, exceptions) else if (sdiap) Sdiae(newif, fma, exceptions) else Boxe(newif, fma, exceptions), new_sub._2, true)
          } else throw Typeerror(Prettyprint.xformat("Error in RewriteLemma: If-bxp should be an Expr but is ~A.", prg1.bxp))
        }
        else throw fail
      case _ if app =>
        if (0 == path.head) (
          orl({
            // orl gets two alternatives, and each throws fail to reject its case. The first
            // rewrites inside the function, which equations and ifs refuse. The second replaces
            // the whole application, which connectives refuse.
            if (eqp || itep) throw fail
            val new_sub = fct.replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
            (mkap(new_sub._1, termlist), new_sub._2, new_sub._3)
          }, {
            if (conp || disp || impp || itep || equivp || negp) throw fail
            val simplist1 = equal_mod_ac(pat_xpr, acilist)
            (new_xpr, simplist1, false)
          }))
        else {
          val carpath = path.head
          val cdrpath = path.tail
          if (carpath > 1) throw fail
          if (cdrpath.isEmpty) throw fail
          val cadrpath = cdrpath.head
          val cddrpath = cdrpath.tail
          val args = termlist
          if (1 + cadrpath > args.length) throw fail
          // The argument is read at index cadrpath, and set writes the result back at 1 +
          // cadrpath.
          val new_sub = args(1 + cadrpath - 1).replace_expr_at_path_h(pat_xpr, new_xpr, cddrpath, acilist)
          (mkap(fct, set(1 + cadrpath, new_sub._1, args)), new_sub._2, new_sub._3)
        }
      // Nodes matching no case above cannot be rewritten.
      case _ => throw fail
    }
  /*# end*/
}
