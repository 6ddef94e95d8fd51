package languageserver.util

import kiv.parser._

/**
 * Collects what the assertions (annotations) of a parsed specification name and where their
 * tokens stand: specification names of specification scopes and contract applications, the
 * theorem (proof) names of proof scopes and contract applications, and the keyword locations.
 */
object AssertionExtractor {

  /** The annotations in the program of a declaration. */
  def getAllAnnotationsFromDecl(decl: PreDeclaration): List[PreAnnotated] =
    decl.preprog.subtrees collect { case a: PreAnnotated => a }

  def getAllAnnotationsFromTheorem(theorem: PreTheorem): List[PreAnnotated] =
    theorem.getAllPreExprs.flatMap(_.getAllPreAnnotations)

  def getAllSpecNamesFromAssertions(specassertions: List[PreLabAssertion]): List[StringAndLocation] =
    specassertions.flatMap(_.specNames)

  def getAllSpecNamesFromDecls(declarations: List[PreDeclaration]): List[StringAndLocation] =
    declarations.flatMap(getAllAnnotationsFromDecl).flatMap(_.assertions.specNames)

  def getAllSpecNamesFromTheorems(theorems: List[PreTheorem]): List[StringAndLocation] =
    theorems.flatMap(getAllAnnotationsFromTheorem).flatMap(_.assertions.specNames)

  /** The theorem names an assertion refers to: proofs of its scope and the lemma of a contract application. */
  def theoremNamesOfAssertion(assertion: PreAssertion): List[StringAndLocation] = {
    val scopenames = assertion.scope match {
      case PreProofScope(_, proofnames) => proofnames
      case _ => Nil
    }
    val lemmanames = assertion match {
      case a: PreApplyContractassert => a.lemmaname :: a.followup.toList.flatMap(theoremNamesOfAssertion)
      case _ => Nil
    }
    scopenames ++ lemmanames
  }

  def getAllTheoremNamesFromAssertions(specassertions: List[PreLabAssertion]): List[StringAndLocation] =
    specassertions.flatMap(_.preassertions).flatMap(theoremNamesOfAssertion)

  def getAllTheoremNamesFromDecls(declarations: List[PreDeclaration]): List[StringAndLocation] =
    declarations.flatMap(getAllAnnotationsFromDecl).flatMap(_.assertions.preassertions).flatMap(theoremNamesOfAssertion)

  def getAllAnnotationTokenLocsFromDecl(decl: PreDeclaration): List[Location] =
    getAllAnnotationsFromDecl(decl).flatMap(_.assertions.alltokenlocations)

  def getAllAnnotationTokenLocsFromTheorem(theorem: PreTheorem): List[Location] =
    getAllAnnotationsFromTheorem(theorem).flatMap(_.assertions.alltokenlocations)
}
