package kiv.util

/** Instances */

abstract class RawListWrapper[T] extends RawListWrapperLike[T, RawListWrapper[T]] {
  /**
   * Each instance creates its own terminator on first use.
   */
  override lazy val rawnull : DNull[T] = DNull[T]()

  override def +=: (elem : T) : RawListWrapper[T] = prependNoCopy(elem)

  /**
   * Keeps the last occurrence of each element. For a,b,a the result is b,a with length 2.
   */
  def nd_distinct : (RawListWrapper[T],Int,RawListWrapper[T]) = {
    // The last node is copied, so the result shares no nodes with this list.
    if (next.isEmpty) { val newlast = rawnull.prependNoCopy(elem); (newlast,1,newlast) }
    else next.nd_distinct match {
      case res@(newrawlist1,newlen1,newlastptr1) =>
        if (newrawlist1.contains(elem)) res
        else {
          val newhead = elem +=: newrawlist1
          newrawlist1.prev = newhead
          (newhead, newlen1 + 1, newlastptr1)
        }
    }
  }

  /**
   * New nodes are made, but they hold the same element objects.
   */
  def copy : (RawListWrapper[T],RawListWrapper[T]) = {
    if (isEmpty) (rawnull,rawnull)
    else {
      val newhead = rawnull.prependNoCopy(elem)
      var tailptr = newhead
      var rest = next
      while (rest.nonEmpty) {
        val newtailptr = tailptr.attachNoCopy(rest.elem)
        tailptr = newtailptr
        rest = rest.next
      }
      (newhead,tailptr)
    }
  }

  /** Equality
      Note: shallowequality on T is used if no 'equal' is defined
  */
  override def equals(x : Any) = 
    x match {
      case x : RawListWrapper[T] =>
        this.equalrec(x)
      case _ => false
    }
}
