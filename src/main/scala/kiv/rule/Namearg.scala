/*
 * Wraps one name string as a rule argument, recognized through its own nameargp flag.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A name. */
case class Namearg(override val thename: String) extends Rulearg {
  override def nameargp(): Boolean = true
}
