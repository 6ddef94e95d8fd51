package kiv.dataasm

import kiv.expr.Xov
import kiv.prog.{Anydeclaration, Opdeclaration0, Proc}

/**
 * The ghost code of a data ASM: its ghost state, thread id, the ghost state of its submachines,
 * its declarations and those of its submachines and subspecifications; the check that ghost code
 * does not influence the other code, and the declarations without their ghost code.
 */
class Ghostcode(val ghoststatevars: List[Xov], val threadid: Option[Xov], val subghoststate: List[Xov],
                val decls: List[Opdeclaration0], val asmdecls: List[Opdeclaration0], val specdecls: List[Anydeclaration]) {

  /** The ghost state and ghost procedures are used only in ghost code. */
  def checkGhostcodeOpdeclarations(decls: List[Opdeclaration0]): Unit = ???

  /** For each declaration its procedure and the declaration without its ghost code. */
  def makeGhostfreeOperationDeclarations(decls: List[Opdeclaration0]): List[(Proc, Opdeclaration0)] = ???
}
