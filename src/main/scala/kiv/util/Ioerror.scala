package kiv.util

/**
 * An error of the input/output with the user interface.
 */
case class Ioerror(override val errorstringlist: List[String], cause: Throwable = null) extends KIVError(cause)
