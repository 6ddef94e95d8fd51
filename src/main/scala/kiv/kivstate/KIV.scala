package kiv.kivstate

import kiv.communication.KIVInterface

/**
 * The development area as the user interface sees it: its requests return the new Devinfo.
 */
trait KIV extends KIVInterface {
  self: Devinfo =>

  /** Generates the variants of theorem theoremname (varianttype "Reduce", "CNF" or "CritPair"). */
  def generateLemmaVariants_2(theoremname: String, varianttype: String): KIVInterface =
    devinput_generateLemmaVariants(theoremname, varianttype)
}
