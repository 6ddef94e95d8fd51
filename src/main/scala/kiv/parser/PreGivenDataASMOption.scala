package kiv.parser

import kiv.spec.DataASMOption

/** An option of a data ASM that is given directly by its words. */
case class PreGivenDataASMOption(option: DataASMOption, tokens: List[StringAndLocation]) extends PreDataASMOption {
  def toDataASMOption: DataASMOption = option
}
