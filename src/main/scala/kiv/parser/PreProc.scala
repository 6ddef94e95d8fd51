package kiv.parser

import kiv.prog.Proc
import kiv.util.KivType

/** A procedure of the signature at its place in the text. */
case class PreProc(proc: Proc, loc: Location) extends KivType with SourceLocation {
  def _loc: Location = loc
}
