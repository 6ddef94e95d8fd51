/*
 * Extends a variable accumulator with the variables of each kind of program assertion. Each case
 * walks the assertion's bound, exceptions, formula or instance in a fixed order.
 */
package kiv.expr

import scala.collection.immutable.List
import kiv.prog.{AnyCutAssertion, Assertion, AssumeInvariantAssertion, CallAssertion, ContractAssertion, InvariantAssertion, SkipCallAssertion, StructAssertion, WfAssertion}

trait AllvarsAssertion { self: Assertion =>

  def allvrs(vars: List[Xov]): List[Xov] = self match {
    case a : InvariantAssertion =>
      // The optional well-founded bound is visited before the exceptions and the invariant. With
      // no bound, vars passes through unchanged.
      val vars0 = Allvars.exceptions_allvrs(a.optwfbound.map(_.allvrs(vars)).getOrElse(vars), a.exceptions)
      a.invariant.allvrs(vars0)

    case a : AssumeInvariantAssertion =>
      val vars0 = Allvars.exceptions_allvrs(a.optwfbound.map(_.allvrs(vars)).getOrElse(vars), a.exceptions)
      a.invariant.allvrs(vars0)

    case a : WfAssertion => a.wfbound.allvrs(vars)
    case a : StructAssertion => a.structbound.allvrs(vars)
    case a : AnyCutAssertion => a.cutfma.allvrs(vars)
    case _ : CallAssertion => vars
    case _ : SkipCallAssertion => vars
    case a : ContractAssertion =>
      val vars0 =
        // A follow-up assertion, when present, is walked before the contract instance.
        a.followupAssert match {
          case Some(assertion2) => assertion2.allvrs(vars)
          case None             => vars
        }
      a.inst.allvrs(vars0)
  }
}
