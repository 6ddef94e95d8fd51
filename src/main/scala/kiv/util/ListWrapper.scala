package kiv.util

/**
 These doubly-linked lists are always terminated by DNull, they are
 never circular or null terminated.
 */

class ListWrapper[T](var rawlist : RawListWrapper[T], var length : Int, var lastptr : RawListWrapper[T]) extends ListWrapperLike[T, RawListWrapper[T], ListWrapper[T]] {
  lazy val rawnull = DNull[T]()

  lazy val empty : ListWrapper[T] = new ListWrapper[T](rawnull,0,rawnull)

  def +=(elem : T) : Unit = attachNoCopy(elem)
  def +=:(elem : T) : Unit = prependNoCopy(elem)
  /**
   * Identical to += for this shallow list.
   */
  def +?=(elem : T) : Unit = attachNoCopy(elem)
  def +?=:(elem : T) : Unit = prependNoCopy(elem)

  def sharedTail =
    // The tail shares nodes with this list. For a single-element list, its last pointer is the
    // terminator.
    if (nonEmpty) new ListWrapper[T](rawlist.sharedTail,length - 1,if (rawlist.next.isEmpty) rawnull else lastptr)
    else throw new java.util.NoSuchElementException("sharedTail of empty DLL")

  def ++?=(dll : ListWrapper[T]) : Unit = this ++= dll

  def nd_distinct : ListWrapper[T] = {
    if (rawlist.isEmpty) new ListWrapper[T](DNull[T](),0,DNull[T]())
    else rawlist.nd_distinct match {
      case (newrawlist,newlength,newlast) =>
        new ListWrapper[T](newrawlist,newlength,newlast)
    }
  }

  def splitAt(n : Int) : (ListWrapper[T],ListWrapper[T]) = {
    // Shortens this list in place; second reuses the nodes after the cut and, unless it is empty,
    // takes over the old last pointer.
    if (n < 0 || length < n) throw new IndexOutOfBoundsException(n.toString)
    if (n == 0) { val second = new ListWrapper[T](rawlist,length,lastptr); clear(); return (this,second) }
    // splitAtAux(m) cuts after the node at index m, so the first part keeps n nodes.
    val (newhead2,newlast) = rawlist.splitAtAux(n - 1)
    val second = new ListWrapper[T](newhead2,length - n,if (n == length) newhead2 else lastptr)
    lastptr = newlast
    length = n
    (this,second)
  }

  override def deepCopy : ListWrapper[T] = 
    // Returns a new empty instance for an empty list.
    if (rawlist.isEmpty) new ListWrapper[T](DNull[T](),0,DNull[T]())
    else {
      val (newrawlist,newlast) = rawlist.copy
      new ListWrapper[T](newrawlist,length,newlast)
  }

  //Filter with sharing
  def filter(p: T => Boolean): ListWrapper[T] = {
    val newList = new ListWrapper[T](rawnull,0,rawnull)
    iterator.foreach(elem => if (p(elem)) newList += elem)
    newList
  }

  /** Equality
      Note: shallow equality on T is used if no 'equal' is defined
  */
  override def equals(x : Any) = x match {
      case l : ListWrapper[T] =>
        this.equalaux(l)
      case _ => false
    }

}
