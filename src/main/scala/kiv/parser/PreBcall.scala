/*
 * A procedure call tree like PreCall, with an additional expression cxp.
 */
package kiv.parser

case class PreBcall(proc: PreProc, apl: PreApl, cxp: PreExpr) extends PreProg
