/*
 * Splits a nonempty list into head and tail for pattern matching, working on a fresh copy so the
 * matched list is left untouched and the tail shares no nodes with it.
 */
package kiv.util

/**
 * One-deep pattern matching on the DLLs.
 *
 * NDCons does not share, it makes a deep copy.
 * Cons does share.
 */

object NDCons {
  /**
   * ListWrapper's copy has new nodes but holds the same elements.
   */
  def unapply[T]( l : ListWrapper[T]) : Option[ (T,ListWrapper[T])] =
    if (l.isEmpty) None else {
      val copyl = l.deepCopy
      val hd = copyl.head
      copyl.removeHead()
      Some((hd,copyl))
    }

  def unapply[T <: DeepCopyable[T]]( l : ListWrapperDeep[T]) : Option[ (T,ListWrapperDeep[T])] =
    if (l.isEmpty) None else {
      val copyl = l.deepCopy
      val hd = copyl.head
      copyl.removeHead()
      Some((hd,copyl))
    }

  /**
   * Raw lists carry no length or last pointer, so the tail is simply the copy's second node.
   */
  def unapply[T]( l : RawListWrapper[T]) : Option[ (T,RawListWrapper[T])] =
    if (l.isEmpty) None else {
      val copyl = l.deepCopy
      val hd = copyl.head
      Some((hd,copyl.sharedTail))
    }
  def unapply[T <: DeepCopyable[T]]( l : RawListWrapperDeep[T]) : Option[ (T,RawListWrapperDeep[T])] =
    if (l.isEmpty) None else {
      val copyl = l.deepCopy
      val hd = copyl.head
      Some((hd,copyl.sharedTail))
    }
}
