/*
 * Procedure type made of the written types valtypes, vartypes, outtypes and resulttype.
 */
package kiv.parser

import kiv.util.KivType

case class PreProcType(valtypes: List[PreType], vartypes: List[PreType], outtypes: List[PreType], resulttype: PreType) extends KivType with SourceLocation
