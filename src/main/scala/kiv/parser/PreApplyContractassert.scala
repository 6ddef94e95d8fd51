/*
 * An assertion that names the lemma lemmaname with a substitution; PreAssertions.specNames adds
 * its optional specname to the names from its scope.
 */
package kiv.parser

case class PreApplyContractassert(scope: PreAssertionScope, specname: Option[StringAndLocation], instname: Option[StringAndLocation], lemmaname: StringAndLocation, subst: PreSubstlist, followup: Option[PreAssertion]) extends PreAssertion
