/*
 * Call of procsymloc with apl; getAllPreProc resolves the call by name through knownProcs and
 * drops unknown names.
 */
package kiv.parser

case class PrePrecall(procsymloc: SymbolAndLocation, apl: PreApl) extends PreProg
