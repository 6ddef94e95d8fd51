/*
 * Program made only of token, whose location is the node's whole span.
 */
package kiv.parser

case class PrePblocked(token: StringAndLocation) extends PreProg
