package kiv.util

/**
 * A node of the doubly-linked RawListWrapperDeep lists. The first node's prev and the last node's
 * next are the terminator.
 */
class NERawListWrapperDeep[T <: DeepCopyable[T]](var prev: RawListWrapperDeep[T], var elem: T, var next: RawListWrapperDeep[T])
  extends RawListWrapperDeep[T] with NERawListWrapperLike[T, RawListWrapperDeep[T]] {

  /** A new node before this one, which must be the first node; returns the new first node. */
  def prependNoCopy(elem: T): RawListWrapperDeep[T] = {
    val node = new NERawListWrapperDeep[T](prev, elem, this)
    prev = node
    node
  }

  /** A new node after this one, which is normally the last node; returns the new node. */
  def attachNoCopy(elem: T): RawListWrapperDeep[T] = {
    val node = new NERawListWrapperDeep[T](this, elem, next)
    if (next.nonEmpty) next.prev = node
    next = node
    node
  }
}
