package kiv.util

/**
 * A variable with a value per thread (inherited by threads started from it), set with value_=
 * or bound for the extent of a block with withValue.
 */
class KIVDynamicVariable[T](init: T) extends scala.util.DynamicVariable[T](init)
