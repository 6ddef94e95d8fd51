/*
 * Data ASM type with named invariants and rely; isConcurrent is always false.
 */
package kiv.parser

case class PreSequentialDataASM(namedInvariants: List[NamedPreExpr], rely: PreExpr) extends PreDataASMType {
  def isConcurrent: Boolean = false
}
