/*
 * The concurrent kind of data ASM type, so isConcurrent is true. Its inherited invariants come
 * from namedInvariants, and it adds ownership data, atomic guards, rely and idle, and a
 * termination criterion.
 */
package kiv.parser

case class PreConcurrentDataASM(isFinal: Boolean, namedInvariants: List[NamedPreExpr], rely: PreExpr, idle: Option[PreExpr], terminationCriterion: PreTerminationCriterion, atomicguards: List[PreExpr], ownershipfields: List[PreOwnershipField], ownershiphierarchy: List[PreOwnedBy], asmownershiphierarchy: List[PreASMOwnedBy], invariantexpressions: List[PreExpr]) extends PreDataASMType {
  def isConcurrent: Boolean = true
}
