package kiv.util

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * Extension methods on Scala's collections.
 */
object ScalaExtensions {

  implicit class ListExtensions[A](val li: List[A]) extends AnyVal {
    /** The elements of class T, in their order. */
    def filterType[T: ClassTag]: List[T] = li.collect { case x: T => x }

    /** The elements of class T and the others, each in their order. */
    def partitionType[T: ClassTag]: (List[T], List[A]) = {
      val (ts, rest) = li.partition { case _: T => true case _ => false }
      (ts.asInstanceOf[List[T]], rest)
    }
  }

  implicit class SetExtensions[A](val set: Set[A]) extends AnyVal {
    /** The elements of class T. */
    def filterType[T: ClassTag]: Set[T] = set.collect { case x: T => x }
  }

  implicit class MutableSetExtensions[A](val set: mutable.Set[A]) extends AnyVal {
    /** The elements of class T. */
    def filterType[T: ClassTag]: mutable.Set[T] = set.collect { case x: T => x }
  }
}
