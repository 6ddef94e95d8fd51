package kiv.util

/**
 * A Java exception that is not a KIVError, wrapped with its text (see Basicfuns.throwable2KIVerror).
 */
case class Javaerror(override val errorstringlist: List[String]) extends KIVError(null) {
  def this(errorstringlist: List[String], cause: Throwable) = { this(errorstringlist); if (cause != null) initCause(cause) }
}
