/*
 * Program node that matches matchvar against cases; matchtoken's text and location are kept.
 */
package kiv.parser

case class PreMatchProg(matchvar: PreAnyXov, cases: List[PreMatchCase], matchtoken: StringAndLocation) extends PreProg
