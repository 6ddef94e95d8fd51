package kiv.util

/**
 * One-deep pattern matching on the DLLs.
 * 
 * NDCons does not share, it makes a deep copy.
 * Cons does share.
 */

object Cons {
  /**
   * Destructive: the head is removed from l itself, and the returned tail is l.
   */
  def unapply[T]( l : ListWrapper[T]) : Option[ (T,ListWrapper[T])] =
    if (l.isEmpty) None else {
      val hd = l.head
      l.removeHead()
      Some((hd,l))
    }
  def unapply[T <: DeepCopyable[T]]( l : ListWrapperDeep[T]) : Option[ (T,ListWrapperDeep[T])] =
    if (l.isEmpty) None else {
      val hd = l.head
      l.removeHead()
      Some((hd,l))
    }

  /**
   * Nothing is mutated here; the tail shares its nodes with l.
   */
  def unapply[T]( l : RawListWrapper[T]) : Option[ (T,RawListWrapper[T])] =
    if (l.isEmpty) None else {
      val hd = l.head
      Some((hd,l.sharedTail))
    }
  def unapply[T <: DeepCopyable[T]]( l : RawListWrapperDeep[T]) : Option[ (T,RawListWrapperDeep[T])] =
    if (l.isEmpty) None else {
      val hd = l.head
      Some((hd,l.sharedTail))
    }

}
