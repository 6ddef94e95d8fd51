package kiv.kivstate

import kiv.util.{KivType, Typeerror}

/** An option of the prover: a named boolean (Booloption) or integer (Intoption) setting. */
abstract class KIVOption extends KivType {
  def optionname: String
  def booloptionp: Boolean = false
  def intoptionp: Boolean = false
  def thebooloption: Boolean = throw Typeerror(List("Option " + optionname + " is not boolean"))
  def theintoption: Int = throw Typeerror(List("Option " + optionname + " is not an int option"))
}
