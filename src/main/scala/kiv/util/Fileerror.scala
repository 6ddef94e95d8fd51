package kiv.util

/**
 * An error while reading or writing a file. Loading puts a short reason in the last message line
 * (e.g. "not a saved object", "Empty file", "invalid version").
 */
case class Fileerror(override val errorstringlist: List[String], cause: Throwable = null) extends KIVError(cause)

object Fileerror {
  def apply(error: String): Fileerror = new Fileerror(List(error))
}
