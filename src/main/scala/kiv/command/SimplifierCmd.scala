package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.spec.Spec
import kiv.util.Primitive

/** Simplifier commands that do not need a Devinfo. */
object SimplifierCmd {
  /**
   * The base with the simplifier rules that the axioms of the specification give initially: an
   * axiom of the base takes the uses (simplifier, forward, cut ...) written with the axiom of the
   * same name in the specification, and its generated axioms (freeness, selectors, test and order
   * predicates) are global and local simplifier rules too.
   */
  def add_initial_simplifierrules(spec: Spec, base: Lemmabase): Lemmabase = {
    val (named, generated) = spec.top_namedaxiomsgenaxioms
    val usedfors = named.map(th => (th.theoremname, th.theoremusedfors)) :::
      generated.map(th => (th.theoremname, (th.theoremusedfors ::: List("s", "ls")).distinct))
    def feats(li: kiv.lemmabase.Lemmainfo0): List[String] = usedfors.find(_._1 == li.lemmaname).map(_._2).getOrElse(Nil)
    val changed = base.thelemmas.filter(li => !feats(li).forall(li.simpfeatures.contains(_)))
    if (changed.isEmpty) base
    else base.copy(thelemmas = base.thelemmas.map(li =>
                     if (changed.contains(li)) li.copy(simpfeatures = (li.simpfeatures ::: feats(li)).distinct) else li),
                   modifiedlemmas = Primitive.detunion(base.modifiedlemmas, changed.map(_.lemmaname)), basemodifiedp = true)
  }
}
