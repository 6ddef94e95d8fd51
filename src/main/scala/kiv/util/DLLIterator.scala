/*
 * Walks a raw doubly-linked list along next pointers; head peeks without advancing.
 */
package kiv.util

class DLLIterator[T, Wrapper <: RawListWrapperLike[T, Wrapper]](var x: RawListWrapperLike[T, Wrapper]) extends scala.collection.BufferedIterator[T] {
  def hasNext = x.nonEmpty
  def next()  = {
    val res = x.head
    x = x.next
    res
  }
  def head    = x.head
}
