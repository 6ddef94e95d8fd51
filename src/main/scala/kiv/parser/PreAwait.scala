/*
 * A program tree made of its await token and the expression bxp.
 */
package kiv.parser

case class PreAwait(awaittoken: StringAndLocation, bxp: PreExpr) extends PreProg
