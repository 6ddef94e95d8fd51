package kiv.rule

import kiv.prog.Prog

/** A program whose final values instantiate the quantified variables. */
case class Quantprog(override val thequantprog: Prog) extends Quantinput {
  override def quantprogp(): Boolean = true
}
