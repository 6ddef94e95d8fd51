package kiv.prog

/**
 * The call that follows is to be executed (not replaced by its contract).
 */
case class CallAssertion(scope: AssertionScope) extends Assertion
