package kiv.parser

import kiv.util.KivType

/** An ownee expression owned by an owner expression. */
case class PreOwnedBy(ownee: PreExpr, owner: PreExpr, predicate: OwnershipPredicate) extends KivType with SourceLocation
