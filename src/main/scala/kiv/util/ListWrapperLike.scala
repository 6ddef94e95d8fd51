/*
 * Wraps a raw doubly-linked node chain with a first pointer, a last pointer and a cached length,
 * so last and length need no walk. Every mutator must keep the three in step: an empty list has
 * rawlist and lastptr at rawnull and length 0, which check confirms by walking the chain. Node
 * work is delegated to the raw list, and this trait then patches length and lastptr.
 */
package kiv.util

trait ListWrapperLike[T,RawListWrapper <: RawListWrapperLike[T,RawListWrapper], This <: ListWrapperLike[T,RawListWrapper,This]] extends DeepCopyable[ListWrapperLike[T, RawListWrapper, This]] {
  this : This =>
  val empty : This
  val rawnull : RawListWrapper

  var rawlist : RawListWrapper
  var length : Int
  var lastptr : RawListWrapper

  def iterator : DLLIterator[T,RawListWrapper] = new DLLIterator[T,RawListWrapper](rawlist)

  def +=(elem : T) : Unit
  def +=:(elem : T) : Unit

  /**
   * Relinks dll's nodes onto the end of this without copying, so afterwards both wrappers describe
   * the one combined chain. If this is empty, dll is returned and this stays unchanged.
   */
  def ++:=(dll : This) : This = {
    if (rawlist.isEmpty) dll
    else if (dll.rawlist.isEmpty) {
      dll := this
      this
    }
    else {
      lastptr.next = dll.rawlist
      dll.rawlist.prev = lastptr
      length = length + dll.length
      // dll.lastptr already points at the combined last node, so only length and rawlist need
      // syncing.
      dll.length = length
      lastptr = dll.lastptr
      dll.rawlist = rawlist
      this
    }
  }

  /**
   * Attaches dll's elements one at a time, so dll keeps its own nodes; the elements themselves are
   * not copied here.
   */
  def ++=(dll : This) : Unit = {
    var toattach = dll.rawlist
    while (toattach.nonEmpty) {
      attachNoCopy(toattach.elem)
      toattach = toattach.next
    }
  }

  def isEmpty : Boolean = rawlist.isEmpty

  def nonEmpty : Boolean = rawlist.nonEmpty

  def head : T = if (rawlist.nonEmpty) rawlist.elem else throw new NoSuchElementException("head of empty DLL")
  def last : T = if (rawlist.nonEmpty) lastptr.elem else throw new NoSuchElementException("last of empty DLL")

  def removeHead() : Unit = {
    if (rawlist.isEmpty) throw new java.util.NoSuchElementException("removeHead of empty DLL")
    rawlist = rawlist.next
    length = length - 1
    // An emptied list needs lastptr at the terminator too; otherwise the new first node's prev is
    // cleared.
    if (rawlist.isEmpty) lastptr = rawlist else {
      rawlist.prev = rawnull
    }
  }

  def removeLast() : Unit = {
    if (rawlist.isEmpty) throw new java.util.NoSuchElementException("removeLast of empty DLL")
    length = length - 1
    lastptr = lastptr.prev
    // Stepping back from the only node reaches the terminator, which then becomes rawlist as well.
    if (lastptr.isEmpty) rawlist = lastptr else {
      lastptr.next = rawnull
    }
  }

  def contains(elem : T) : Boolean = rawlist.contains(elem)

  def clear() : Unit = {
    rawlist = rawnull
    lastptr = rawnull
    length = 0
  }

  def apply(n : Int) : T = rawlist.apply(n)

  def hasDuplicates : Boolean = rawlist.hasDuplicates
  
  def startsWith(other : This) : Boolean = {
    rawlist.startsWith(other.rawlist)
  }

  def delOne(elem : T) : Unit = {
    if (rawlist.nonEmpty) {
      // The raw delOne reports (deleted, deletedLast); deleting c from [a,b,c] gives (true,true),
      // so lastptr steps back to b.
      val (newrawlist,(deleted,dellast)) = rawlist.delOne(elem, rawnull)
      rawlist = newrawlist
      if (deleted) length -= 1
      if (dellast) lastptr = lastptr.prev
    }
  }

  def delAt(n: Int) : T = {
    if (n < 0 || length <= n) throw new IndexOutOfBoundsException(n.toString)
    val ret = apply(n)
    rawlist = rawlist.remove(n)
    length = length - 1
    // Compared after the decrement: removing index 2 of three leaves length 2, so the last node
    // was removed.
    if (n == length) lastptr = lastptr.prev
    ret
  }

  def exists(p : T => Boolean) : Boolean = rawlist.exists(p)
  def forall(p : T => Boolean) : Boolean = rawlist.forall(p)

  /**Higher-order operations*/

  def filter (p: T => Boolean): This

  def foldLeft [B](z : B)(f : (B,T) => B) : B = {
    var acc = z
    iterator.foreach(elem => acc = f(acc,elem))
    acc
  }

  def map[C](f : T => C) : ListWrapper[C] = {
    val rawnullC = DNull[C]()
    val newList = new ListWrapper[C](rawnullC,0,rawnullC)
    iterator.foreach(elem => newList += f(elem))
    newList
  }

  def mapD[C <: DeepCopyable[C]](f : T => C) : ListWrapperDeep[C] = {
    val rawnullC = DNullDeep[C]()
    val newList = new ListWrapperDeep[C](rawnullC,0,rawnullC)
    iterator.foreach(elem => newList += f(elem))
    newList
  }

  /** Copies the fields of wrapper into this */
  def :=(wrapper : This) : Unit = {
    rawlist = wrapper.rawlist
    lastptr = wrapper.lastptr
    length  = wrapper.length
  }

  /**
   Prepend/attach elem without copying it.
   */
  protected def prependNoCopy(elem : T) : Unit = {
    rawlist = rawlist.prependNoCopy(elem)
    if (length == 0) lastptr = rawlist
    length += 1
  }

  def attachNoCopy(elem : T) : Unit = {
    lastptr = lastptr.attachNoCopy(elem)
    // On an empty list the attached node is also the first, so rawlist must follow it.
    if (length == 0) rawlist = lastptr
    length += 1
  }

  def nd_distinct : This

  override def deepCopy : This

  def equalaux(x : This) : Boolean = {
    // Checking length first keeps the raw equalaux from asserting on chains of different length.
    length == x.length && rawlist.equalaux(x.rawlist)
  }

  override def equals(x: Any): Boolean

  override def toString() = {
    var sb = new StringBuffer("DLL(")
    rawlist.addToStringBuffer(sb)
    sb.toString()
  }

  def check() : Unit = {
    val (lastpt,len) = rawlist.check()
    if (!(len == length && lastptr == lastpt)) {
      val zz = 1
      println("check failed in DLLLike")
      throw new java.util.NoSuchElementException("failed check in DLLLike!!!")
    }
  }
}
