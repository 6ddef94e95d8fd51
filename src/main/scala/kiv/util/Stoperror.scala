package kiv.util

/**
 * Thrown when the user stops a running computation (e.g. a heuristic or an enumeration).
 */
case object Stoperror extends KIVError(null) {
  override def errorstringlist: List[String] = List("Stopped")
  override def fillInStackTrace(): Throwable = this
}
