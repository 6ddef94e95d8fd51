package kiv.prog

import kiv.instantiation.Instlist

/**
 * The program that follows satisfies the lemma lemmaname (of the optional specification and
 * instance), instantiated with inst; followupAssert holds afterwards.
 */
case class ContractAssertion(scope: AssertionScope, specname: Option[String], instname: Option[String], lemmaname: String,
                             inst: Instlist, followupAssert: Option[Assertion]) extends Assertion
