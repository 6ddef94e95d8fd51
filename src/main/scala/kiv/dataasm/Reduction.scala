package kiv.dataasm

import kiv.prog.AtomicMoverType
import kiv.util.KivType

/** A reduction of a data ASM: a program part that is declared to be a mover of some type. */
abstract class Reduction extends KivType {
  def movertype: AtomicMoverType
}
