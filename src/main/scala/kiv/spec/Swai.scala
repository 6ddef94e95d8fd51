package kiv.spec

import kiv.signature.Signature
import kiv.util.KivType

/**
 * A part of a specification as split for the term order and recursive definitions: the
 * signature it introduces, the signature of its axioms, and the recursive definitions its axioms
 * give.
 */
case class Swai(swai_topsig: Signature, swai_axsig: Signature, swai_recdefs: List[Swairecdef]) extends KivType
