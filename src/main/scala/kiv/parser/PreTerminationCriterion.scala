/*
 * Abstract located base type for termination criterion parse trees.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreTerminationCriterion extends KivType with SourceLocation
