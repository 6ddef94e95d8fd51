package kiv.lemmabase

import kiv.proof.Seq
import kiv.util.KivType

/**
 * What a lemma states: a sequent, a procedure declaration, a generation principle or a
 * well-founded predicate. The non-sequent goals stand for the axiom that goal_to_seq builds.
 */
abstract class Lemmagoal extends KivType {
  def seqgoalp: Boolean = false
  def declgoalp: Boolean = false
  def gengoalp: Boolean = false
  def noethgoalp: Boolean = false
  def goalseq: Seq = throw kiv.util.Basicfuns.fail
  def goalpre: kiv.expr.Expr = throw kiv.util.Basicfuns.fail
  def goaldecl: kiv.prog.Procdecl = throw kiv.util.Basicfuns.fail
  def goalgen: kiv.spec.Gen = throw kiv.util.Basicfuns.fail
  def goalnoeth: kiv.expr.Op = throw kiv.util.Basicfuns.fail
  def nogoalp: Boolean = false
  /** The goal without labels and assertions in its programs, for comparing goals; only declarations carry them. */
  def removeLabelsAndAssertions: Lemmagoal = this
  def currentsig: kiv.signature.Currentsig = goal_to_seq.currentsig
  def vars: List[kiv.expr.Xov] = goal_to_seq.vars
  /** The sequent that the goal stands for. */
  def goal_to_seq: Seq
}
