package kiv.tl

import kiv.expr.{PExpr, Xov}
import kiv.prog.Anydeclaration

/**
 * Mixed into PExpr: whether a program is safe, i.e. its formula holds as long as the program
 * runs (Some with the declarations of the procedures it uses) or not (None). Expressions
 * (SafeExpr) and programs (SafeProg) answer it.
 */
trait SafePExpr {
  this: PExpr =>

  def tl_safep_prg_h(vlvars: List[Xov], decls: List[Anydeclaration], infnondetallowedp: Boolean): Option[List[Anydeclaration]]
}
