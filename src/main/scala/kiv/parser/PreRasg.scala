/*
 * Assignment node for the expression x at loc.
 */
package kiv.parser

case class PreRasg(x: PreExpr, loc: Location) extends PreAssign
