package kiv.compat

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * Mutable maps whose keys are compared by identity (eq) instead of equality.
 */
object IdentityMap {
  def newIdentityMap[K, V]: mutable.Map[K, V] = new java.util.IdentityHashMap[K, V]().asScala
}
