package kiv.dataasm.assertions

/**
 * The kind of a generated assertion: NO (the lock is not held), V (a lock, volume or owner is
 * held) and EQUAL (a variable keeps the value of an expression).
 */
object LockTyp extends Enumeration {
  val NO, V, EQUAL = Value
}
