package kiv.spec

import kiv.expr.Xov

/** The options of a data ASM. */
object DataASMOptions {
  /** every concurrent procedure body is one atomic step */
  case object AtomicDeclarations extends DataASMOption
  /** the guarantee is not strengthened by the invariants */
  case object SimpleGuarantee extends DataASMOption
  /** reductions consider the complete state */
  case object CompleteState extends DataASMOption
  /** the ghost state variables that are movers */
  case class GhostMovers(ghostvars: List[Xov]) extends DataASMOption {
    override def apply_morphism(morphism: Morphism): DataASMOption = GhostMovers(ghostvars.map(_.ap_morphism_xov(morphism)))
  }
}
