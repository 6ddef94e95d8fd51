package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.spec.Spec

/** Simplifier commands that do not need a Devinfo. */
object SimplifierCmd {
  /**
   * The base with the simplifier rules that the axioms of the specification give initially: an
   * axiom of the base takes the uses (simplifier, forward, cut ...) written with the axiom of the
   * same name in the specification.
   */
  def add_initial_simplifierrules(spec: Spec, base: Lemmabase): Lemmabase = {
    val (named, generated) = spec.top_namedaxiomsgenaxioms
    val usedfors = (named ::: generated).filter(_.theoremusedfors.nonEmpty).map(th => (th.theoremname, th.theoremusedfors))
    base.copy(thelemmas = base.thelemmas.map(li => usedfors.find(_._1 == li.lemmaname) match {
      case Some((_, feats)) if li.is_axiom && !feats.forall(li.simpfeatures.contains(_)) =>
        li.copy(simpfeatures = (li.simpfeatures ::: feats).distinct)
      case _ => li
    }))
  }
}
