/*
 * Converts collections between Java and Scala through scala.jdk.CollectionConverters, and turns
 * any Set into an immutable one; the methods share no state.
 */
package kiv.compat

/**
  * Utility functions for converting between Java and Scala collections
  */
object CollectionConverters {
  def scalaListToJavaList[T](li: List[T]): java.util.List[T] =
    // The result wraps the immutable Scala List, so Java calls that modify it throw
    // UnsupportedOperationException.
    scala.jdk.CollectionConverters.SeqHasAsJava(li).asJava

  def javaListToScalaList[T](li: java.util.List[T]): List[T] =
    // toList copies the elements, so later changes to the Java list do not reach the result.
    scala.jdk.CollectionConverters.ListHasAsScala(li).asScala.toList

  def scalaStringlistToJavaStringlist(li: List[String]): java.util.List[String]  =
    scala.jdk.CollectionConverters.SeqHasAsJava(li).asJava

  def scalaListbufferToJavaList[T](lb: scala.collection.mutable.ListBuffer[T]): java.util.List[T] =
    scala.jdk.CollectionConverters.BufferHasAsJava(lb).asJava

  def javaIteratorToScalaIterator[T](it: java.util.Iterator[T]): Iterator[T] =
    scala.jdk.CollectionConverters.IteratorHasAsScala(it).asScala

  def javaEnumerationToScalaIterator[T](en: java.util.Enumeration[T]): Iterator[T] =
    scala.jdk.CollectionConverters.EnumerationHasAsScala(en).asScala

  def scalaMapToJavaMap[K, V](map: scala.collection.immutable.Map[K, V]): java.util.Map[K, V] =
    scala.jdk.CollectionConverters.MapHasAsJava(map).asJava

  /**
   * to(Set) yields an immutable Set, so later changes to a mutable argument are not seen.
   */
  def setToImmutableSet[T](set: scala.collection.Set[T]): scala.collection.immutable.Set[T] = set.to(Set)
}
