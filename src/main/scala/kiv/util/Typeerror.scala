/*
 * Type error that holds one optional location per message. errorstringlist keeps only the texts,
 * and toString always puts errorLine, even when empty, above them.
 */
package kiv.util

import kiv.parser.{Location, SourceLocation}

/**
 * Typehandler error.
 */
case class Typeerror(errors: List[(String, Option[Location])], errorLine: String = "", cause: Throwable = null)
  extends KIVError(cause) with SourceLocation {
  override val errorstringlist = errors.map(_._1)

  /**
   * Per-message locations stay in errors and are not exposed through SourceLocation.
   */
  override def locations = Nil

  override def toString() = typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
}

object Typeerror {
  def apply(error: String) = new Typeerror(List((error, None)))

  /**
   * List overloads attach the same location to every message, so two texts give two pairs with the
   * same location.
   */
  def apply(errors: List[String], loc: Location) = new Typeerror(errors.map(x => (x, Some(loc))))

  def apply(error: String, loc: Location) = new Typeerror(List((error, Some(loc))))

  def apply(error: String, loc: Option[Location]) = new Typeerror(List((error, loc)))

  def apply(errors: List[String], loc: Option[Location]) = new Typeerror(errors.map(x => (x, loc)))

  def apply(errors: List[String]) = new Typeerror(errors.map(x => (x, None)))
}
