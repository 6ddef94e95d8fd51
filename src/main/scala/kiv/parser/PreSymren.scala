/*
 * Located base of renaming entries such as Presortren, Prevarren, Preextvarren and Preprocren.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreSymren extends KivType with SourceLocation
