/*
 * Common located base of symbol maps such as Preopmap and Presortmap.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreSymmap extends KivType with SourceLocation
