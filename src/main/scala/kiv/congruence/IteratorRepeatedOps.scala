package kiv.congruence

import scala.language.implicitConversions

/** it.repeated(n): the elements of it, each n times in a row (a multiset scaled by n). */
object IteratorRepeatedOps {
  class RepeatedIterator[A](it: Iterator[A]) {
    def repeated(n: Int): Iterator[A] = it.flatMap(x => Iterator.fill(n)(x))
  }
  implicit def toRepeatedIterator[A](it: Iterator[A]): RepeatedIterator[A] = new RepeatedIterator(it)
}
