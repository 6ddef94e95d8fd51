package kiv.util

abstract class RawListWrapperDeep[T <: DeepCopyable[T]] extends RawListWrapperLike[T, RawListWrapperDeep[T]] {
  override lazy val rawnull : DNullDeep[T] = DNullDeep[T]()

  /**
   * The list never stores the caller's object, only a deep copy of it.
   */
  override def +=: (elem : T) : RawListWrapperDeep[T] = prependNoCopy(elem.deepCopy)

  def nd_distinct : (RawListWrapperDeep[T],Int,RawListWrapperDeep[T]) = {
    if (next.isEmpty) {
      // As in the shallow version, even the last node is new, so the result shares no nodes with
      // this list.
      val newraw = new NERawListWrapperDeep[T](rawnull,elem.deepCopy,rawnull)
      (newraw,1,newraw)
    }
    else next.nd_distinct match {
      case res@(newrawlist1,newlen1,newlastptr1) =>
        // Keeps the last occurrence of each element, as in the shallow version.
        if (newrawlist1.contains(elem)) res
        else {
          val newhead = newrawlist1.prependNoCopy(elem.deepCopy)
          (newhead, newlen1 + 1, newlastptr1)
        }
    }
  }

  def copy : (RawListWrapperDeep[T],RawListWrapperDeep[T]) = {
    if (isEmpty) (rawnull,rawnull)
    else {
      // Every element is deep copied, so the copy shares neither nodes nor elements.
      val newhead = rawnull.prependNoCopy(elem.deepCopy)
      var tailptr = newhead
      var rest = next
      while (rest.nonEmpty) {
        val newtailptr = tailptr.attachNoCopy(rest.elem.deepCopy)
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
      case x : RawListWrapperDeep[T] =>
        this.equalrec(x)
      case _ => false
    }
  
}
