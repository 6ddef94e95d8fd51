package kiv.prog

import kiv.util.KivType

/**
 * Options for labelling the programs of reduced declarations: Statements labels each statement
 * (an atomic block as a whole), Atomics only the atomic blocks.
 */
object LabelOptions {
  abstract class LabelOptions extends KivType
  case object Statements extends LabelOptions
  case object Atomics extends LabelOptions
}
