/*
 * An assignment tree whose right side t must be an expression, unlike PreAsg.
 */
package kiv.parser

case class PreCasg(x: PreExpr, t: PreExpr) extends PreAssign
