package kiv.util

/**
 * Thrown by the simplifier when it has applied too many rules, which usually means that rules loop.
 */
case object SimpOverflow extends KIVError(null) {
  override def errorstringlist: List[String] = List("Simplifier overflow")
  override def fillInStackTrace(): Throwable = this
}
