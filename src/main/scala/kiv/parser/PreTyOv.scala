/*
 * Type variable pretyovsym; loc defaults to ZeroLocation, which SourceLocation.known filters out.
 */
package kiv.parser

case class PreTyOv(pretyovsym: Symbol, loc: Location = ZeroLocation) extends PreType
