/*
 * Signature error with the same fields and location handling as Parsererror, but with no companion
 * builders.
 */
package kiv.util

import kiv.parser.{SourceLocation, Location}

case class Signatureerror(override val errorstringlist: List[String], loc: Option[Location] = None, errorLine: String = "", cause: Throwable = null)
  extends KIVError(cause) with SourceLocation {

  override def locations = if (loc.isDefined) List(loc.get) else Nil

  /**
   * Unlike Parsererror, a missing location with an empty errorLine prints only the messages. A
   * location prints one-based.
   */
  override def toString() =
    if (errorLine != "") typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
    else if (loc.isEmpty) typeOfError + ": " + errorstringlist.mkString("\n")
    else typeOfError + " at line " + (loc.get.line + 1) + ", column " + (loc.get.column + 1) + ": " + errorstringlist.mkString("\n")

}
