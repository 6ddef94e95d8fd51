/*
 * Renames the sort polysort, written as prepolysort, to the written type renprety.
 */
package kiv.parser

import kiv.expr.Type

case class Presortren(polysort: Type, prepolysort: PreType, renprety: PreType, comment: StringAndLocation) extends PreSymren
