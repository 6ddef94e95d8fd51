package kiv.prog

/**
 * Options for labelling the programs of reduced declarations.
 */
object LabelOptions extends Enumeration {
  type LabelOptions = Value
}
