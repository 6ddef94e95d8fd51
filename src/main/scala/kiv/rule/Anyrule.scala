package kiv.rule

import kiv.util.KivType

/** Anything offered to the user as a rule under a name: a calculus rule or a devinfo command. */
abstract class Anyrule extends KivType {
  def name: String
}
