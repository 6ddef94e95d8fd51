package kiv.lemmabase

import kiv.signature.Signature
import kiv.util.KivType

/**
 * The lemma base of one instance of a used specification, with the signatures that its top
 * specification and its axioms are stated over, and the recursive definitions found in it.
 */
case class Instlemmabase(instlbname: String,
                         instlbbase: Lemmabase,
                         instlbtopsigs: List[Signature],
                         instlbaxsigs: List[Signature],
                         instlbrecdefs: List[RecDef]) extends KivType

object Instlemmabase {
  /** The base of the current unit seen as an instance without name. */
  def default_instlemmabase(base: Lemmabase): Instlemmabase = Instlemmabase("", base, Nil, Nil, Nil)
}
