package kiv.smt

/** The name of a lemma of a specification instance, as passed to a solver. */
case class KIVLemmaName(specname: String, instname: String, lemmaname: String) {
  /** The quantifier id of the lemma in the solver, or None for unnamed axioms. */
  def LemmaId(): Option[String] =
    if (lemmaname == "") None
    else Some(List(specname, instname, lemmaname).filter(_ != "").mkString("/"))
}
