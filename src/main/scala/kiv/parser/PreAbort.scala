/*
 * A program parse tree that keeps only its one token, with that token's location.
 */
package kiv.parser

case class PreAbort(token: StringAndLocation) extends PreProg
