package kiv.simplifier

import kiv.expr.{Expr, Op}
import kiv.prog.{Assertion, Procdecl}
import kiv.proof.Seq
import kiv.spec.Gen
import kiv.util.Basicfuns.fail
import kiv.util.KivType

/**
 * A rule that the simplifier (or a rule using simplifier data) applied, as recorded in the proof:
 * a simplifier, forward or elimination lemma, possibly with the names of the specification,
 * instance and lemma it comes from, a declaration, a generation principle, a well-founded
 * predicate or an assertion.
 */
abstract class Csimprule extends KivType {
  def csimpseqp: Boolean = false
  def csimpseqwithfeaturep: Boolean = false
  def csimpnamedseqp: Boolean = false
  def csimpnamedseqwithfeaturep: Boolean = false
  def csimpforwardp: Boolean = false
  def csimpnamedforwardp: Boolean = false
  def csimpelimp: Boolean = false
  def csimpdeclarationp: Boolean = false
  def csimpgenp: Boolean = false
  def csimplesspredp: Boolean = false
  def csimpassertionp: Boolean = false
  /** A rewrite (simplifier) rule, with or without feature and names. */
  def isrewritep: Boolean = csimpseqp || csimpseqwithfeaturep || csimpnamedseqp || csimpnamedseqwithfeaturep

  /** The rule as a local simplifier lemma: its sequent with the local variant of its feature ("ls" if it has none). */
  def thelocalsimpseqwithfeatures: SeqWithFeatures = {
    val feature = if (csimpseqwithfeaturep || csimpnamedseqwithfeaturep) thefeature else "s"
    SeqWithFeatures(thecsimpseq, List(if (SeqWithFeatures.localsimpfeatures.contains(feature)) feature else "l" + feature))
  }

  def thecsimpseq: Seq = throw fail
  def thefeature: String = throw fail
  def thecsimpspec: String = throw fail
  def thecsimpinst: String = throw fail
  def thecsimpname: String = throw fail
  def thecsimppre: Expr = throw fail
  def thecsimpdecl: Procdecl = throw fail
  def thecsimpgen: Gen = throw fail
  def thecsimplesspred: Op = throw fail
  def thecsimpassertion: Assertion = throw fail
}
