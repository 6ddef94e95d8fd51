package kiv.util

/**
 * An error of the input/output with the user interface.
 */
case class Ioerror(override val errorstringlist: List[String]) extends KIVError(null) {
  def this(errorstringlist: List[String], cause: Throwable) = { this(errorstringlist); if (cause != null) initCause(cause) }
}
