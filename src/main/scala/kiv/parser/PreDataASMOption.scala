package kiv.parser

import kiv.spec.DataASMOption
import kiv.util.KivType

/** An option of a data ASM as written; most options are given directly. */
abstract class PreDataASMOption extends KivType with SourceLocation {
  def toDataASMOption: DataASMOption
}
