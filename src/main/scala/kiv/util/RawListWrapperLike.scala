package kiv.util

/**
 These doubly-linked lists are always terminated by DNull, they are
 never circular or null terminated.
 */

trait RawListWrapperLike[T, This <: RawListWrapperLike[T, This]] extends DeepCopyable[This] { this : This =>
  /** isEmpty and nonEmpty must be provided by the subclasses DNull and NERawListWrapper */
  def isEmpty : Boolean
  /**
   * Only the DNull terminator is empty, so loops run until they reach it.
   */
  def nonEmpty : Boolean

  /** prev, elem, and next must be provided by the subclasses DNull and NERawListWrapper */
  def prev : This
  def elem : T
  def next : This

  def prev_=(prev : This) : Unit
  def elem_=(elem : T) : Unit
  def next_=(next : This) : Unit

  /** Printing */
  def addToStringBuffer(sb : StringBuffer) : Unit = {
    // The self type guarantees this is a This, so the cast always succeeds.
    var these : This = this.asInstanceOf[This]
    while (these.nonEmpty) {
      sb.append(these.elem.toString)
      these = these.next
      if (these.nonEmpty) sb.append(",")}
    // The caller supplies the opening text. For elements 1,2,3, toString gives "RawDLL(1,2,3)".
    sb.append(")")
  }

  override def toString() = {
    var sb = new StringBuffer("RawDLL(")
    addToStringBuffer(sb)
    sb.toString()
  }

  /**
   * Recursive, so the stack depth equals the length of the list.
   */
  def length: Int = if (isEmpty) 0 else 1 + next.length

  /** Basic operations, last is implemented by the subclasses */
  def head: T = elem
  def last : T
  def sharedTail : This =
    // The tail shares nodes with this list, and its first node's prev still points at this node.
    if (nonEmpty) next else throw new java.util.NoSuchElementException("elem of empty RawDLL")

  def prependNoCopy(elem : T) : This
  def attachNoCopy(elem : T) : This

  def +=:(elem: T): This

  val rawnull : This

  /**Some frequently used operations */
  
  def contains(elem: T): Boolean =
    if (nonEmpty) (this.elem == elem || next.contains(elem)) else false

  /**
   * A negative m skips the loop, leaves n below zero and fails the final check.
   */
  def apply(m : Int) = {
    var n    = m
    var rest = this.asInstanceOf[This]

    while (n > 0) {
      if (rest.isEmpty) throw new IndexOutOfBoundsException(m.toString)
      rest = rest.next
      n -= 1
    }
    if (n == 0) rest.elem else throw new IndexOutOfBoundsException(m.toString)
  }

  /**
   Tests whether this RawDLL has duplicate elements.
   */
  def hasDuplicates : Boolean =
    // Compares each element with every later one, which is quadratic in the length.
    nonEmpty && (next.contains(elem) || next.hasDuplicates)

  /**
   Tests if this RawDLL starts with the given RawDLL.
   */
  def startsWith(other : This) : Boolean = {
    var these = this.asInstanceOf[This]
    var those = other
    while (those.nonEmpty && these.nonEmpty && these.elem == those.elem) {
      these = these.next
      those = those.next
    }
    // True once other is used up: an empty other always matches, and an other longer than this
    // fails.
    those.isEmpty
  }

  def exists(p: T => Boolean): Boolean = {
    nonEmpty && (p(elem) || next.exists(p))
  }

  def forall(p: T => Boolean): Boolean = {
    this.isEmpty || (p(this.elem) && next.forall(p))
  }

  /**
   Removing one element.
   */
  def remove(m : Int) : This = {
    var rest = this.asInstanceOf[This]
    var n    = m
    while (n > 0) {
      if (rest.isEmpty) throw new IndexOutOfBoundsException(m.toString)
      rest = rest.next
      n -= 1
    }

    // Only a real successor is relinked; the terminator's prev is never written.
    if (rest.next.nonEmpty) rest.next.prev = rest.prev

    if (rest.prev.isEmpty) rest.next
    else {
      rest.prev.next = rest.next
      this.asInstanceOf[This]
    }
  }

  /**
   Delete one occurrence of el.
   Return (newpointer, (deleted, deletedlast))
   oldprev is the old prev pointer
   */
  def delOne(el: T, oldprev: This): (This, (Boolean, Boolean)) = {
    // Removes only the first occurrence. oldprev becomes the new prev of the node after the
    // removed one, and deletedlast tells the caller to move its last pointer.
    if (isEmpty) (this.asInstanceOf[This], (false, false))
    else {
      if (elem == el) {
        if (next.nonEmpty) {
          next.prev = oldprev
          (next, (true, false))
        } else (next, (true, true))
      } else {
        val deleted_deletedlast =
          if (next.nonEmpty) {
            val (newnext, deleted_last) = next.delOne(el, this.asInstanceOf[This])
            // Relinks this node to the tail returned by the recursive call, which may now start
            // one node later.
            next = newnext
            deleted_last
          } else (false, false)
        (this.asInstanceOf[This], deleted_deletedlast)
      }
    }
  }

  /** Splitting
    Cuts the list after the element at position m.
    @return Pair of the head of the second part and the last element of the first part.
   */
  def splitAtAux(m : Int) : (This, This) = {
    // After skipping m nodes, lastfirst is the node at index m and ends the first part. For
    // a,b,c,d with m=1 the parts are a,b and c,d, and the result is (c node, b node).
    if (m < 0) throw new IndexOutOfBoundsException(m.toString)
    if (isEmpty) {
      if (m == 0) (rawnull, rawnull) else throw new IndexOutOfBoundsException(m.toString)
    }
    else {
      /** skip to last element of the first part */
      var lastfirst = this.asInstanceOf[This]
      var n    = m
      while (n > 0) {
        if (lastfirst.isEmpty) throw new IndexOutOfBoundsException(m.toString)
        lastfirst = lastfirst.next
        n -= 1
      }

      if (lastfirst.isEmpty) throw new IndexOutOfBoundsException(m.toString)
      val headsecond = lastfirst.next
      // Both links are cut so that neither part can reach the other.
      lastfirst.next = rawnull

      if (headsecond.nonEmpty) {
        headsecond.prev = rawnull
      }
      (headsecond, lastfirst)
    }
  }

  /** Splitting, sharing part <br>
      Returns this together with the head of the second part computed by splitAtAux.
   */
  def splitAt(n : Int) : (This, This) = {
    (this.asInstanceOf[This],splitAtAux(n)._1)
  }

  /** Equality
      Note: shallowequality on T is used if no 'equal' is defined
    */
  def equalrec(x : This) : Boolean =
    // Equal only when the lengths match and the elements are pairwise ==.
    if (isEmpty) x.isEmpty
    else {
      if (x.isEmpty) false else if (this.elem == x.elem) next.equalrec(x.next) else false
    }

  /**
   * Relies on equal lengths, as ListWrapperLike.equalaux checks first; the recursion stops at this
   * list's end without looking further into x.
   */
  def equalaux(x: This): Boolean = {
    if (this.isEmpty) {
      assert(x.isEmpty)
      return true
    }

    assert(x.nonEmpty)

    this.elem == x.elem && (next.isEmpty || next.equalaux(x.next))
  }

  /**
   Copy all elements of the raw list.
   Returns the new head pointer and last pointer.
   */
  def copy : (This, This)

  /** 
    Remove duplicate elements.
    Returns new head pointer, length and new last pointer.
  */
  def nd_distinct : (This, Int, This)

  /**
   * Keeps only the head pointer of the copy.
   */
  def deepCopy : This = copy._1

  /**Debugging operations*/

  /**
   Checks the integrity of the doubly-linked list.
   @return (lastpointer, length)
   */
  def check() : (This, Int) = {
    // Each node's prev must be the node before it, or the terminator for the first node. Throws on
    // the first mismatch; otherwise returns the last node and the count.
    if (isEmpty) (this.asInstanceOf[This], 0)
    else {
      var prv  = rawnull
      var these = this.asInstanceOf[This]
      var len = 0
      while (these.nonEmpty) {
        if (!(these.prev == prv)) {
          val zz = 1
          println("check failed in RawDLLLike")
          throw new java.util.NoSuchElementException("failed check in RawDLLLike!!!")
        }
        prv = these
        these = these.next
        len += 1
      }
      (prv, len)
    }
  }
}
