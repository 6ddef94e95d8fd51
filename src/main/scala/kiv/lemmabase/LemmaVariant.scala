package kiv.lemmabase

import kiv.util.KivType

/**
 * A variant of a lemma that a specification asks for: its name, the lemma it is generated from,
 * and the kind of generation ("Reduce", "CNF" or "CritPair").
 */
case class LemmaVariant(variantName: String, origLemmaName: Option[String], varianttype: String) extends KivType
