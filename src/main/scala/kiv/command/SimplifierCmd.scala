package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.spec.Spec

/** Simplifier commands that do not need a Devinfo. */
object SimplifierCmd {
  /**
   * The base with the simplifier rules that the axioms of the specification give initially: each
   * axiom of the base gets the features (simplifier rule, forward rule ...) that its 'used for'
   * in the specification names.
   */
  def add_initial_simplifierrules(spec: Spec, base: Lemmabase): Lemmabase = {
    val axioms = spec.get_all_axiom_linfos_spec(false)
    base.mapBase(li => axioms.find(ax => ax.lemmaname == li.lemmaname && ax.lemmagoal == li.lemmagoal) match {
      case Some(ax) => li.copy(simpfeatures = (li.simpfeatures ::: ax.simpfeatures).distinct)
      case None => li
    })
  }
}
