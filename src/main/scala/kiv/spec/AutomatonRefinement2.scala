/*
 * Stores a refinement between two automaton specifications as a case class. The fields
 * exportautspec, importautspec, optabstraction, localabstractions, actionmapping and
 * theoremsfromobligations are its own, and all other fields except specname override Spec members.
 * optabstraction may be absent. localabstractions pairs a list of label ranges with a formula, and
 * actionmapping pairs one concrete action expression with a list of abstract ones. The
 * obligations, theorems, free and generated axioms are kept as passed in. Nothing here relates
 * them to the abstractions, so whatever builds the refinement must keep them consistent.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

/**
 * A refinement of the automaton exportautspec by the automaton importautspec: the (global)
 * abstraction, the local abstractions by label and the mapping of each concrete action to
 * abstract actions, with the proof obligations and the theorems that follow from them.
 */
case class AutomatonRefinement2(specname: String,
                                exportautspec: Spec,
                                importautspec: Spec,
                                override val speclist: List[Spec],
                                override val availablesubmachines_direct: List[Machine],
                                override val speccomment: String,
                                override val csignature: Csignature,
                                override val cgenlist: List[Cgen],
                                override val axiomlist: List[Theorem],
                                override val theoremlist: List[Theorem],
                                optabstraction: Option[Expr],
                                localabstractions: List[(List[LabelRange], Expr)],
                                actionmapping: List[(Expr, List[Expr])],
                                override val obligations: List[Theorem],
                                theoremsfromobligations: List[Theorem],
                                override val freeaxiomlist: List[Theorem],
                                override val genaxiomlist: List[Theorem],
                                override val specparamsignature: Signature,
                                override val specparamaxioms: List[Seq],
                                override val specparamdecls: List[Anydeclaration],
                                override val specsignature: Signature,
                                override val specgens: List[Gen],
                                override val specaxioms: List[Seq],
                                override val specdecls: List[Anydeclaration],
                                override val speclabels: List[LabelVars1],
                                override val annotations: List[LabelAssertions2]) extends Spec {
  /**
   * Returns true so code holding a Spec can pick out a refinement.
   */
  override def automatonrefinementp: Boolean = true
  /**
   * copy keeps the two automata, the abstractions, the action mapping and all the obligations and
   * theorems, and changes only the name.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
