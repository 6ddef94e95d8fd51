package kiv.parser

import kiv.util.KivType

/** A submachine owned by an owner expression. */
case class PreASMOwnedBy(ownee: SymbolAndLocation, owner: PreExpr, predicate: OwnershipPredicate) extends KivType with SourceLocation
