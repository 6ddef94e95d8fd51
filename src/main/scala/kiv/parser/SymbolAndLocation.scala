/*
 * Symbol sym at loc, used for example for signature symbols and called procedure names.
 */
package kiv.parser

case class SymbolAndLocation(sym: Symbol, loc: Location) extends AnySymAndLocation
