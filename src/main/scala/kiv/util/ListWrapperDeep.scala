package kiv.util

final class ListWrapperDeep[T <: DeepCopyable[T]](var rawlist : RawListWrapperDeep[T], var length : Int, var lastptr : RawListWrapperDeep[T]) extends ListWrapperLike[T, RawListWrapperDeep[T], ListWrapperDeep[T]] {
  lazy val rawnull : RawListWrapperDeep[T] = DNullDeep[T]()

  lazy val empty : ListWrapperDeep[T] = new ListWrapperDeep[T](rawnull,0,rawnull)

  /**
   * Every inserted element is deep copied, so the list never holds the caller's object.
   */
  def +=(elem : T) : Unit = attachNoCopy(elem.deepCopy)
  def +=:(elem : T) : Unit = prependNoCopy(elem.deepCopy)
  def +?=(elem : T) : Unit = attachNoCopy(elem.deepCopy)
  def +?=:(elem : T) : Unit = prependNoCopy(elem.deepCopy)

  /**
   * Accepts a shallow ListWrapper and deep copies each element as it is attached.
   */
  def ++?=(dll : ListWrapper[T]) : Unit = {
    var toattach = dll.rawlist
    while (toattach.nonEmpty) {
      attachNoCopy(toattach.elem.deepCopy)
      toattach = toattach.next
    }
  }

  def sharedTail =
    if (nonEmpty) new ListWrapperDeep[T](rawlist.sharedTail,length - 1,if (rawlist.next.isEmpty) rawnull else lastptr)
    else throw new java.util.NoSuchElementException("sharedTail of empty DLL")

  //Returns a pair of lists (this,second). Note: This operation shortens this by side-effect.

  def splitAt(n : Int) : (ListWrapperDeep[T],ListWrapperDeep[T]) = {
    // A negative n is rejected by splitAtAux. This list is shortened in place.
    if (length < n) throw new IndexOutOfBoundsException(n.toString)
    if (n == 0) { val second = new ListWrapperDeep[T](rawlist,length,lastptr); clear(); return (this,second) }
    // splitAtAux(m) cuts after the node at index m, so the first part keeps n nodes.
    val (newhead2,newlast) = rawlist.splitAtAux(n - 1)
    val second = new ListWrapperDeep[T](newhead2,length - n,if (n == length) newhead2 else lastptr)
    lastptr = newlast
    length = n
    (this,second)
  }

  override def nd_distinct : ListWrapperDeep[T] = 
    // Returns a new empty instance, not the cached one.
    if (rawlist.isEmpty) new ListWrapperDeep[T](rawnull,0,rawnull)
    else rawlist.nd_distinct match {
      case (newrawlist,newlength,newlast) =>
        new ListWrapperDeep[T](newrawlist,newlength,newlast)
  }

  override def deepCopy : ListWrapperDeep[T] = 
    if (rawlist.isEmpty) new ListWrapperDeep[T](rawnull,0,rawnull)
    else {
      val (newrawlist,newlast) = rawlist.copy
      new ListWrapperDeep[T](newrawlist,length,newlast)
  }

  def filter(p: T => Boolean): ListWrapperDeep[T] = {
    val newList = new ListWrapperDeep[T](rawnull,0,rawnull)
    // += already deep copies, so each kept element is copied twice.
    iterator.foreach(elem => if (p(elem)) newList += elem.deepCopy)
    newList
  }

  /** Equality
      Note: shallow equality on T is used if no 'equal' is defined
  */
  override def equals(x : Any) = x match {
      case l : ListWrapperDeep[T] =>
        this.equalaux(l)
      case _ => false
    }

}
