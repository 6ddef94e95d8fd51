package kiv.prog

import kiv.expr._

/**
 * Removal of annotations (see RemoveAnnotationsProg): an expression has none, an application
 * loses those of its parts. Prog overrides this with the walk of RemoveAnnotationsProg.
 */
trait RemoveAnnotationsPExpr { self: PExpr =>

  def rmAnnotations: PExpr = self match {
    case pa: PAp =>
      val sfct = pa.pfct.rmAnnotations
      val sterms = pa.ptermlist.map(_.rmAnnotations)
      if ((sfct eq pa.pfct) && sterms.zip(pa.ptermlist).forall(x => x._1 eq x._2)) pa else PAp(sfct, sterms)
    case _ => self
  }

  /**
   * The program (the body of procedure proc) without the assertions that do not hold for lemma
   * lemname of specification specname; labels are kept.
   */
  def removeIrrelevantAssertions(specname: String, lemname: String, proc: Proc): PExpr =
    RemoveAnnotations.keptSpecLemmaName.withValue(Some((specname, lemname))) {
      RemoveAnnotations.calledProc.withValue(Some(proc)) {
        RemoveAnnotations.keepLabels.withValue(true) {
          rmAnnotations
        }
      }
    }
}
