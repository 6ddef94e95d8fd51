package kiv.prog

import kiv.expr._

trait SubstReplVdecl { self: Vdecl =>

  /**
   * Renames the declared variable (if it is one of critvars, to the new variable at the same
   * position); the initial value stays. The flag is the one of repl and has no effect here.
   */
  def repl_vdeclvar(critvars: List[Xov], newvars: List[Xov], flag: Boolean): Vdecl = {
    val svari = vari.repl_xov(critvars, newvars)
    if (svari eq vari) self
    else self match {
      case Vardecl(_, t) => Vardecl(svari, t)
      case Rvardecl(_) => Rvardecl(svari)
    }
  }
}
