/*
 * Maps the sort polysort, written as prepolysort, to the written types pretypes.
 */
package kiv.parser

import kiv.expr.Type

case class Presortmap(polysort: Type, prepolysort: PreType, pretypes: List[PreType], comment: StringAndLocation) extends PreSymmap
