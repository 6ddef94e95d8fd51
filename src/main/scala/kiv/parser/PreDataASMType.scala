package kiv.parser

import kiv.util.KivType

/** The located form of the type part of a data ASM (sequential or concurrent). */
abstract class PreDataASMType extends KivType with SourceLocation {
  def isConcurrent: Boolean
  def namedInvariants: List[NamedPreExpr]
  def rely: PreExpr
  def invariants: List[PreExpr] = namedInvariants map (_.expr)
}
