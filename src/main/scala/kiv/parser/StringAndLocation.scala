/*
 * Text str at loc, used for keywords, names and comments.
 */
package kiv.parser

case class StringAndLocation(str: String, loc: Location) extends AnySymAndLocation
