package kiv.parser

import kiv.util.KivType

case class PreDataASMRenaming(oldName: SymbolAndLocation, renOldState: List[PreXov], newName: SymbolAndLocation, renNewState: List[PreAnyXov]) extends KivType with SourceLocation {
  /** Old and new state lists must have the same length. */
  def checkStateRenaming(): Unit = if (renOldState.length != renNewState.length) throw kiv.util.Typeerror("Data ASM renaming: the number of renamed and new state variables differs.", location)
}
