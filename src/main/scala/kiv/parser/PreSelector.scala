package kiv.parser

import kiv.util.KivType

/** A selector of a constructor of a data sort. */
case class PreSelector(selectorsymloc: SymbolAndLocation, pretype: PreType, prioint: Int, comment: String) extends KivType with SourceLocation {
  /** Whether an equal selector (same symbol and type) is in the list. */
  def memberOf(sels: List[PreSelector]): Boolean = sels exists (s => s.selectorsymloc.sym == selectorsymloc.sym && (s.pretype pretype_equals pretype))
}
