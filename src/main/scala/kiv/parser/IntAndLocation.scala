/*
 * Pairs an integer read from a source text with its Location, as an AnySymAndLocation.
 */
package kiv.parser

case class IntAndLocation(int_ : Int, loc: Location) extends AnySymAndLocation
