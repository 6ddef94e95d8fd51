package kiv.parser

import kiv.util.KivType

/** An owner field of a concurrent data ASM with its ownership predicate. */
case class PreOwnershipField(field: PreExpr, predicate: OwnershipPredicate) extends KivType with SourceLocation
