/*
 * The base of exception handler trees, such as PreDefaultHandler; it declares no members.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreExceptionHandler extends KivType with SourceLocation
