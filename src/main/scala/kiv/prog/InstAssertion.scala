/*
 * Applies a variable and type substitution to the formulas, bounds and followups inside an
 * assertion. Each case returns the same assertion object when no instantiated part changed, so
 * unchanged program trees stay shared.
 */
package kiv.prog

import kiv.expr._
import kiv.util.Primitive

/**
 * Instantiation of assertions (for tlinst of annotated programs): formulas, exception formulas
 * and bounds are instantiated in trace mode; this when nothing changes.
 */
trait InstAssertion { self: Assertion =>

  def tlinst(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]): Assertion = {
    def inst(e: Expr): Expr = e.inst_expr(subst, tysubst, true, false)
    def instexcs(excs: List[ExceptionSpecification]): List[ExceptionSpecification] =
      Primitive.smapcar((exc: ExceptionSpecification) => exc.inst_exc(subst, tysubst, true, false), excs)
    self match {
      case InvariantAssertion(scope, inv, excs, optbound) =>
        val (sinv, sexcs, sbound) = (inst(inv), instexcs(excs), optbound.map(inst))
        // The optional bound is compared through orNull: two Nones give null eq null, which holds;
        // two Somes compare the inner bounds.
        if ((sinv eq inv) && (sexcs eq excs) && (sbound.orNull eq optbound.orNull)) self
        else InvariantAssertion(scope, sinv, sexcs, sbound)
      case AssumeInvariantAssertion(scope, inv, excs, optbound) =>
        val (sinv, sexcs, sbound) = (inst(inv), instexcs(excs), optbound.map(inst))
        if ((sinv eq inv) && (sexcs eq excs) && (sbound.orNull eq optbound.orNull)) self
        else AssumeInvariantAssertion(scope, sinv, sexcs, sbound)
      case WfAssertion(scope, wfbound) =>
        val sbound = inst(wfbound)
        if (sbound eq wfbound) self else WfAssertion(scope, sbound)
      case StructAssertion(scope, structbound) =>
        val sbound = inst(structbound)
        if (sbound eq structbound) self else StructAssertion(scope, sbound)
      // Cut assertions rebuild themselves through AnyCutAssertion, which keeps their own kind
      // (cut, establish or generalising cut) and returns the same object when the formula is
      // unchanged.
      case a: AnyCutAssertion => a.AnyCutAssertion(a.scope, inst(a.cutfma))
      case ContractAssertion(scope, specname, instname, lemmaname, instl, followup) =>
        // Only the followup is instantiated; the names and instl are carried over unchanged.
        val sfollowup = followup.map(_.tlinst(subst, tysubst))
        if (sfollowup.orNull eq followup.orNull) self
        else ContractAssertion(scope, specname, instname, lemmaname, instl, sfollowup)
      // Any other assertion kind is returned as it is.
      case _ => self
    }
  }
}
