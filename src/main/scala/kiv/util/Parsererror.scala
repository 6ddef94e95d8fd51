/*
 * Parser error type that holds messages, an optional source location, an optional error line and a
 * cause. Companion overloads build it from one message or a list, with or without a location.
 */
package kiv.util

import kiv.parser.{Location, SourceLocation}

case class Parsererror(override val errorstringlist: List[String], loc: Option[Location] = None, errorLine: String = "", cause: Throwable = null)
  extends KIVError(cause) with SourceLocation {

  def this(error: String, loc: Location) = this(List(error), Some(loc))

  override def locations = if (loc.isDefined) List(loc.get) else Nil

  override def toString() =
    if (errorLine != "") typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
    else if (loc.isEmpty) typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
    else typeOfError + " at line " + (loc.get.line + 1) + ", column " + (loc.get.column + 1) + ": " + errorstringlist.mkString("\n")

}

object Parsererror {
  def apply(error: String) = new Parsererror(List(error))

  def apply(error: String, e: Exception) = new Parsererror(List(error), None, "", e)

  def apply(errors: List[String], loc: Location) = new Parsererror(errors, Some(loc))

  def apply(error: String, loc: Location) = new Parsererror(List(error), Some(loc))

  def apply(error: String, loc: Option[Location]) = new Parsererror(List(error), loc)
}
