/*
 * A program tree holding its atomic keyword token, a mover type, the expression bxp and the body
 * prog.
 */
package kiv.parser

import kiv.prog.AtomicMoverType

case class PreAtomic(atomictoken: StringAndLocation, movertype: AtomicMoverType, bxp: PreExpr, prog: PrePExpr) extends PreProg
