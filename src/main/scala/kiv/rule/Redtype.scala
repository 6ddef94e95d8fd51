package kiv.rule

import kiv.util.KivType

/**
 * How a rule reduced the goal: Refineredtype for an ordinary refinement; an adjusting step only
 * rearranges the goal and is not simplified, tested or commented afterwards.
 */
abstract class Redtype extends KivType {
  def refineredtypep: Boolean = false
  def adjustredtypep: Boolean = false
}
