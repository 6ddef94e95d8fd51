package kiv.util

/**
 * Objects that can copy themselves with all their mutable parts, so that the copy shares nothing
 * that either side could change.
 */
trait DeepCopyable[+T] {
  def deepCopy: T
}
