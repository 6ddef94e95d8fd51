package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.spec.Spec
import kiv.util.Primitive

/** Simplifier commands that do not need a Devinfo. */
object SimplifierCmd {
  /**
   * The base with the simplifier rules that the axioms of the specification give initially: its
   * generated axioms (freeness, selectors, test and order predicates) are global and local
   * simplifier rules.
   */
  def add_initial_simplifierrules(spec: Spec, base: Lemmabase): Lemmabase = {
    val gennames = spec.top_namedaxiomsgenaxioms._2.map(_.theoremname).filter(n => base.thelemmas.exists(_.lemmaname == n))
    if (gennames.isEmpty) base
    else base.copy(thelemmas = base.thelemmas.map(li =>
                     if (gennames.contains(li.lemmaname)) li.copy(simpfeatures = (li.simpfeatures ::: List("s", "ls")).distinct) else li),
                   modifiedlemmas = Primitive.detunion(base.modifiedlemmas, gennames), basemodifiedp = true)
  }
}
