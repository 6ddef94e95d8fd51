package kiv.simplifier

import kiv.prog.{Assertion, Proc}

/** An assertion of a procedure at a label, used by a rule. */
case class CsimpAssertion(label: String, proc: Proc, override val thecsimpassertion: Assertion) extends Csimprule {
  override def csimpassertionp = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimpassertion.prep(container, pos, pe)
}
