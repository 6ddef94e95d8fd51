/*
 * Program node holding just token, which supplies its location.
 */
package kiv.parser

case class PreSkip(token: StringAndLocation) extends PreProg
