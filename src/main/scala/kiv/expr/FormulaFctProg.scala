/*
 * The program side of the formula utilities, mixed into Prog. It gives almost-equality of
 * statements and collects the atomic expressions of a statement's tests and arguments, with or
 * without paths. Statement comparison is called from almost_equal_fma_h in FormulaFctExpr.
 * Collection calls back into the Expr and PExpr atom collectors, using the same path scheme.
 */
package kiv.expr

import kiv.prog.{Atomic, Bcall, Call, Comp, If, Itlif, Itlwhile, Loop, Prog, Pstar, While}
import kiv.util.Primitive.{FlatMap, FlatMap2}

/**
 * The self alias p names the program itself, except where a parameter of the same name hides it.
 */
trait FormulaFctProg { p : Prog =>

  /* almost equality of statements */
  def almost_equal_stm(stm2 : Prog) =
    // Structural comparison of statements. Call arguments are compared with ==, and the procedure
    // by identity (eq). Conditionals and loops recurse into their bodies, and any other statement
    // must be exactly equal.
    p match {
      case Call(proc, apl) =>
        stm2.callp && (proc eq stm2.proc) && apl.avalueparams == stm2.apl.avalueparams && apl.avarparams == stm2.apl.avarparams
      case Bcall(proc, apl, cx) =>
        stm2.bcallp && (proc eq stm2.proc) && apl.avalueparams == stm2.apl.avalueparams && apl.avarparams == stm2.apl.avarparams && cx == stm2.cxp
      case If(bxp, prog1, prog2) =>
        stm2.ifp && bxp == stm2.bxp && prog1.almost_equal_stm(stm2.prog1) && prog2.almost_equal_stm(stm2.prog2)
      case Loop(prog, cx) =>
        stm2.loopp && cx == stm2.cxp && prog.almost_equal_stm(stm2.prog)
      case Comp(prog1, prog2) =>
        // In a composition only the first part is compared recursively; the rest must be exactly
        // equal.
        stm2.compp && prog1.almost_equal_stm(stm2.prog1) && prog2 == stm2.prog2
      case While(bxp, prog) =>
        stm2.whilep && bxp == stm2.bxp && prog.almost_equal_stm(stm2.prog)
      case _ => p == stm2
    }

  /* Atom expression in abstract programs */
  def atexprs_of_progandpath(p : List[Int]) : List[(Expr, List[Int])] = this match {
      // The path parameter p hides the self alias, so the match is on this. Only the leading part
      // of a statement is searched: tests, the first part of a composition, call value arguments
      // under 1, 0, i, and a context under 2. Other statements give Nil.
      case Pstar(pprog) => pprog.atexprs_of_pexprandpath(true, p ::: List(1))
      case If(bxp, _, _) => bxp.atexprs_of_pexprandpath(true, p ::: List(0))
      case Itlif(bxp, _, _) => bxp.atexprs_of_pexprandpath(true, p ::: List(0))
      case While(bxp, _) => bxp.atexprs_of_pexprandpath(true, p ::: List(0))
      case Itlwhile(bxp, _) => bxp.atexprs_of_pexprandpath(true, p ::: List(0))
      case Comp(block, _) => block.atexprs_of_pexprandpath(true, p ::: List(0))
      case Call(_, av) =>
        FlatMap2((x : PExpr, y : Int) => x.atexprs_of_pexprandpath(true, p ::: List(1, 0, y)),
                 av.avalueparams, (0 until av.avalueparams.length).toList)
      case Bcall(_, av, cx) =>
        FlatMap2((x : PExpr, y : Int) => x.atexprs_of_pexprandpath(true, p ::: List(1, 0, y)),
                 av.avalueparams, (0 until av.avalueparams.length).toList) :::
        cx.atexprs_of_exprandpath(true, p ::: List(2))
      case atomic : Atomic => atomic.simplebxp.atexprs_of_exprandpath(true, p ::: List(0))
      case _ => Nil
    }
  /**
   * Same cases as atexprs_of_progandpath without paths; for Bcall the context's atoms come before
   * those of the value arguments.
   */
  def atexprs_of_prog : List[Expr] = p match {
      case Pstar(pprog) => pprog.atexprs_of_pexpr(true)
      case If(bxp, _, _) => bxp.atexprs_of_pexpr(true)
      case Itlif(bxp, _, _) => bxp.atexprs_of_pexpr(true)
      case While(bxp, _) => bxp.atexprs_of_pexpr(true)
      case Itlwhile(bxp, _) => bxp.atexprs_of_pexpr(true)
      case Comp(block, _) => block.atexprs_of_pexpr(true)
      case Call(_, av) =>
        FlatMap((x : Expr) => x.atexprs_of_expr(true), av.avalueparamsAsExprs)
      case Bcall(_, av, cx) =>
        FlatMap((x : Expr) => x.atexprs_of_expr(true), cx :: av.avalueparamsAsExprs)
      case atomic : Atomic => atomic.simplebxp.atexprs_of_expr(true)
      case _ => Nil
    }
}
