package kiv.prog

import scala.util.DynamicVariable

/**
 * The settings of one removal of annotations (RemoveAnnotationsProg): the procedure whose body is
 * processed, whether labels are kept, and the specification and lemma whose assertions are kept.
 */
object RemoveAnnotations {
  val calledProc = new DynamicVariable[Option[Proc]](None)
  val keepLabels = new DynamicVariable[Boolean](false)
  val keptSpecLemmaName = new DynamicVariable[Option[(String, String)]](None)

  /**
   * The assertions that hold for lemma lemmaName of specification specName: those with universal
   * scope, and those whose scope names the lemma or the specification.
   */
  def filterAssertions(assertions: List[Assertion], specName: String, lemmaName: String): List[Assertion] = {
    val kept = assertions.filter(a => a.scope match {
      case UniversalScope => true
      case ProofScope(proofNames) => proofNames.contains(lemmaName)
      case SpecScope(specNames) => specNames.contains(specName)
      case _ => false
    })
    if (kept.length == assertions.length) assertions else kept
  }
}
