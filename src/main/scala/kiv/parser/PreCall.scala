/*
 * A call tree holding the called procedure proc and its actual parameters apl.
 */
package kiv.parser

case class PreCall(proc: PreProc, apl: PreApl) extends PreProg
