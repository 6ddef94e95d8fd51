/*
 * An assignment tree whose right side t may be any PrePExpr, including a program, unlike PreCasg.
 */
package kiv.parser

case class PreAsg(x: PreExpr, t: PrePExpr) extends PreAssign
