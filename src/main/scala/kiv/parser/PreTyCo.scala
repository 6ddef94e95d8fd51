package kiv.parser

import kiv.util.KivType

/** A type constructor (sort) as written, with its arity and location. */
case class PreTyCo(pretycosym: Symbol, pretycoarity: Int, pretycoloc: Location = ZeroLocation) extends KivType with SourceLocation {
  def pretycosymloc: SymbolAndLocation = SymbolAndLocation(pretycosym, pretycoloc)
}
