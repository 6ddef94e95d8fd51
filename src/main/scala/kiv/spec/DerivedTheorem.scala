package kiv.spec

import kiv.util.KivType

/** A theorem derived from other theorems (derivedfrom names them); it is added as an axiom. */
case class DerivedTheorem(theorem: Theorem, derivedfrom: List[String]) extends KivType
