package kiv.util

/**
 * A node of the doubly-linked RawListWrapper lists. The first node's prev and the last node's
 * next are the terminator.
 */
class NERawListWrapper[T](var prev: RawListWrapper[T], var elem: T, var next: RawListWrapper[T])
  extends RawListWrapper[T] with NERawListWrapperLike[T, RawListWrapper[T]] {

  /** A new node before this one, which must be the first node; returns the new first node. */
  def prependNoCopy(elem: T): RawListWrapper[T] = {
    val node = new NERawListWrapper[T](prev, elem, this)
    prev = node
    node
  }

  /** A new node after this one, which is normally the last node; returns the new node. */
  def attachNoCopy(elem: T): RawListWrapper[T] = {
    val node = new NERawListWrapper[T](this, elem, next)
    if (next.nonEmpty) next.prev = node
    next = node
    node
  }
}
