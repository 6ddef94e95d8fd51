package kiv.util

/**
 * Base of the prover's own exceptions. Every error carries a list of message lines; the first
 * line is the main message, the others add detail.
 */
abstract class KIVError(cause: Throwable = null) extends Exception() {
  if (cause != null) initCause(cause)

  def errorstringlist: List[String]

  /** The kind of error as shown to the user, the class name (e.g. "Typeerror"). */
  def typeOfError: String = getClass.getSimpleName.stripSuffix("$")

  override def getMessage: String = errorstringlist.mkString("\n")

  override def toString(): String = typeOfError + ": " + errorstringlist.mkString("\n")
}
