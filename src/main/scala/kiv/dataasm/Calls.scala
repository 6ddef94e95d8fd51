package kiv.dataasm

import kiv.expr.Xov
import kiv.parser.Machine
import kiv.prog.{Proc, Procdecl}

/**
 * What the analyses of a data ASM (Ownership, AtomicityInference) know about the procedures that a
 * program may call: their declarations, those already processed (whose bodies are final), the
 * thread id, the full state and the submachines.
 */
class Calls(val procdecls: List[Procdecl], val processedProcs: List[Proc], val threadid: Option[Xov],
            val fullstate: List[Xov], val submachines: List[Machine]) {

  /** The declaration of proc, if it is known. */
  def procdecl(proc: Proc): Option[Procdecl] = procdecls.find(_.proc == proc)

  /** The submachine whose declarations contain proc, if any. */
  def submachine(proc: Proc): Option[Machine] = submachines.find(_.decllist.exists(_.declprocdecl.proc == proc))
}
