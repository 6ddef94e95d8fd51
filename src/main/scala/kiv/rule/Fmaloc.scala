package kiv.rule

import kiv.util.KivType

/** The side of a sequent a formula stands on. */
abstract class Fmaloc extends KivType {
  def leftlocp(): Boolean = false
  def rightlocp(): Boolean = false
}
