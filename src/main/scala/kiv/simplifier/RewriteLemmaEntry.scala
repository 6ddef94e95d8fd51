package kiv.simplifier

import kiv.proof.Seq
import kiv.util.KivType

/**
 * A lemma offered for context rewriting: where it comes from, its sequent, whether it is an
 * associativity, commutativity or identity law (acirulep if any of them), whether it must not be
 * used for rewriting (norw), and whether it was entered under the keys for rewriting from the
 * right-hand side (rightp).
 */
case class RewriteLemmaEntry(specname: String, instname: String, lemmaname: String, seq: Seq,
                             acirulep: Boolean, assocrulep: Boolean, commrulep: Boolean, idrulep: Boolean,
                             norw: Boolean, rightp: Boolean) extends KivType
