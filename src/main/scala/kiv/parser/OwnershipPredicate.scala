/*
 * Abstract base for ownership predicates, so every subclass is a KivType that carries a
 * SourceLocation.
 */
package kiv.parser

import kiv.util.KivType

abstract class OwnershipPredicate extends KivType with SourceLocation
