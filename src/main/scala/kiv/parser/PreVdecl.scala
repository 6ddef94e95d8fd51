/*
 * Located base of variable declarations: PreVardecl, PreRvardecl and PreMetaVdecl.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreVdecl extends KivType with SourceLocation
