package languageserver.parser

import kiv.parser.{Location, SymbolAndLocation}

/** The name of a (data) ASM or of one of its submachines. */
case class MachineNameToken(location: Location, symloc: SymbolAndLocation) extends KIVToken {
  def kind: String = "machine"
  def stringPresentation: String = symloc.sym.name
}

object MachineNameToken {
  def apply(symloc: SymbolAndLocation): MachineNameToken = MachineNameToken(symloc.loc, symloc)
}
