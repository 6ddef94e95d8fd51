package kiv.util

/**
 * An error that is reported to the user as it is, e.g. an illegal input or a failed command.
 */
case class Usererror(override val errorstringlist: List[String] = Nil) extends KIVError(null) {
  def this(errorstringlist: List[String], cause: Throwable) = { this(errorstringlist); if (cause != null) initCause(cause) }
}

object Usererror {
  def apply(error: String): Usererror = new Usererror(List(error))

  def apply(errors: List[String], cause: Throwable): Usererror = new Usererror(errors, cause)
}
