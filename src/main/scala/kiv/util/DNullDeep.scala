package kiv.util

/**
 * The terminator of the doubly-linked RawListWrapperDeep lists, which is the empty list. It has
 * no element; its links are itself, and writing them changes nothing.
 */
class DNullDeep[T <: DeepCopyable[T]] extends RawListWrapperDeep[T] {
  override lazy val rawnull: DNullDeep[T] = this

  def isEmpty = true
  def nonEmpty = false

  def prev: RawListWrapperDeep[T] = this
  def elem: T = throw new java.util.NoSuchElementException("elem of empty RawDLL")
  def next: RawListWrapperDeep[T] = this

  def prev_=(prev: RawListWrapperDeep[T]): Unit = ()
  def elem_=(elem: T): Unit = throw new java.util.NoSuchElementException("elem of empty RawDLL")
  def next_=(next: RawListWrapperDeep[T]): Unit = ()

  def last: T = throw new java.util.NoSuchElementException("last of empty RawDLL")

  /** Both give the one-element list. */
  def prependNoCopy(elem: T): RawListWrapperDeep[T] = new NERawListWrapperDeep[T](this, elem, this)
  def attachNoCopy(elem: T): RawListWrapperDeep[T] = new NERawListWrapperDeep[T](this, elem, this)
}

object DNullDeep {
  def apply[T <: DeepCopyable[T]](): DNullDeep[T] = new DNullDeep[T]
}
