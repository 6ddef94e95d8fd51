package kiv.util

/**
 * An error while reading or writing a file. Load gives the file name first and the reason
 * ("not a saved object", "Empty file", "invalid version") second and last; for an invalid version
 * the version comes third.
 */
case class Fileerror(override val errorstringlist: List[String]) extends KIVError(null) {
  def this(errorstringlist: List[String], cause: Throwable) = { this(errorstringlist); if (cause != null) initCause(cause) }
}

object Fileerror {
  def apply(error: String): Fileerror = new Fileerror(List(error))

  def apply(errors: List[String], cause: Throwable): Fileerror = new Fileerror(errors, cause)
}
