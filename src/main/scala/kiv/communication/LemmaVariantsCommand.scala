package kiv.communication

/**
 * Generates the variants of the named lemma (varianttype: Reduce, CNF or CritPair) and adds those
 * that the user selects to the theorem base.
 */
case class LemmaVariantsCommand(lemmaname: String, varianttype: String) extends CosiCommand
