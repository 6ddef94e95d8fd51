/*
 * The base of exception specification trees, such as PreDefaultExceptionSpecification; it declares
 * no members.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreExceptionSpecification extends KivType with SourceLocation
