package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** An equation to insert: its position, whether it is used from right to left, whether it is dropped afterwards, and the paths of the occurrences to replace (Nil: all). */
case class Inserteqarg(override val inserteqfmapos: Fmapos, override val inserteqrotatep: Boolean, override val inserteqdropp: Boolean, override val inserteqpaths: List[List[Int]]) extends Rulearg {
  override def inserteqargp(): Boolean = true
}
