package kiv.util

/**
 * A Java exception that is not a KIVError, wrapped with its text (see Basicfuns.throwable2KIVerror).
 */
case class Javaerror(override val errorstringlist: List[String], cause: Throwable = null) extends KIVError(cause)
