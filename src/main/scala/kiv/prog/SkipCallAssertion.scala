package kiv.prog

/**
 * The call that follows is to be skipped (replaced by its contract).
 */
case class SkipCallAssertion(scope: AssertionScope) extends Assertion
