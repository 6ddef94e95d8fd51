package kiv.dataasm.refinement

import kiv.expr.{PExpr, Xov}
import kiv.prog._
import kiv.signature.GlobalSig

trait DeterminizePExpr {
  self: PExpr =>

  /**
   * The program with its nondeterminism replaced by new variables (see determinize): a choose of
   * values takes them from new variables when they satisfy the test (else its ifnone branch
   * runs), a choice between two programs is decided by a new boolean variable. Expressions stay.
   */
  def dtrminize: PExpr = self match {
    case ch: AnyChoose =>
      val sprog = ch.prog.dtrminize
      val sprog2 = ch.prog2.dtrminize
      val newvars = determinize.dtrm_newvars(ch.choosevl)
      val sbxp = ch.simplebxp.repl(ch.choosevl, newvars, true)
      val body = Let(ch.choosevl.zip(newvars).map { case (x, nx) => Vardecl(x, nx) }, sprog)
      if (ch.itlchoosep) Itlif0(sbxp, body, Some(sprog2)) else If0(sbxp, body, Some(sprog2))
    case por: AnyPor =>
      val sprog1 = por.prog1.dtrminize
      val sprog2 = por.prog2.dtrminize
      val b = determinize.dtrm_newvars(List(Xov(Symbol("b"), GlobalSig.bool_type, true))).head
      if (por.itlporp) Itlif0(b, sprog1, Some(sprog2)) else If0(b, sprog1, Some(sprog2))
    case prog: Prog => prog.mapsubprogs(_.dtrminize)
    case _ => self
  }
}
