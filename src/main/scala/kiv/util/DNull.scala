package kiv.util

/**
 * The terminator of the doubly-linked RawListWrapper lists, which is the empty list. It has
 * no element; its links are itself, and writing them changes nothing.
 */
class DNull[T] extends RawListWrapper[T] {
  override lazy val rawnull: DNull[T] = this

  def isEmpty = true
  def nonEmpty = false

  def prev: RawListWrapper[T] = this
  def elem: T = throw new java.util.NoSuchElementException("elem of empty RawDLL")
  def next: RawListWrapper[T] = this

  def prev_=(prev: RawListWrapper[T]): Unit = ()
  def elem_=(elem: T): Unit = throw new java.util.NoSuchElementException("elem of empty RawDLL")
  def next_=(next: RawListWrapper[T]): Unit = ()

  def last: T = throw new java.util.NoSuchElementException("last of empty RawDLL")

  /** Both give the one-element list. */
  def prependNoCopy(elem: T): RawListWrapper[T] = new NERawListWrapper[T](this, elem, this)
  def attachNoCopy(elem: T): RawListWrapper[T] = new NERawListWrapper[T](this, elem, this)
}

object DNull {
  def apply[T](): DNull[T] = new DNull[T]
}
