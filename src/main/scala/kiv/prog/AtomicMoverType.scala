package kiv.prog

/**
 * The mover type of an atomic step (for reductions): a left mover commutes to the left over the
 * steps of other threads, a right mover to the right, a both mover in both directions.
 */
sealed abstract class AtomicMoverType

case object NoMover extends AtomicMoverType
case object LeftMover extends AtomicMoverType
case object RightMover extends AtomicMoverType
case object BothMover extends AtomicMoverType
