package kiv.dataasm

import kiv.expr.Xov
import kiv.parser.{Machine, SpecAndLocation}
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Anydeclaration, Opdeclaration0, Proc}
import kiv.spec.{DataASMOption, DataASMSpec7, Spec}
import kiv.spec.DataASMOptions.GhostMovers
import kiv.util.Typeerror
import kiv.util.ScalaExtensions._

/**
 * The submachines of the data ASM asmname (with the given state and thread id): the data ASMs
 * among the specifications it uses, and the checks that they fit it.
 */
class Submachines(val asmname: Symbol, val specloclist: List[SpecAndLocation], val statevars: List[Xov],
                  val localstatevars: List[Xov], val ghoststatevars: List[Xov], val threadid: Option[Xov]) {

  val submachines: List[DataASMSpec7] = specloclist.map(_.spec).collect { case dasm: DataASMSpec7 => dasm }

  /** The options of the ASM must fit those of its submachines. */
  def checkSupermachineOptions(options: List[DataASMOption]): Unit = {
    // the ghost state of a submachine moves in the submachine's own operations only
    val subghost = submachines.flatMap(_.ghoststate)
    for (GhostMovers(ghostvars) <- options; x <- ghostvars if subghost.contains(x))
      throw Typeerror(xformat("The ghost mover ~A of ~A is ghost state of a submachine.", x, asmname))
  }

  /** The state of the ASM and the states of its submachines are pairwise disjoint. */
  def checkDisjointnessOfState(): Unit = {
    val own = (statevars ++ localstatevars ++ ghoststatevars).filterNot(threadid.toList.contains)
    val states = (asmname, own) :: submachines.map(sub => (sub.name, sub.globalFullStateWithoutTid))
    for (((name1, state1), i) <- states.zipWithIndex; (name2, state2) <- states.drop(i + 1)) {
      val common = state1.filter(state2.contains)
      if (common.nonEmpty)
        throw Typeerror(xformat("The states of ~A and ~A have the variables ~{~A~^, ~} in common.", name1, name2, common))
    }
  }

  /** A concurrent ASM uses only final submachines. */
  def checkFinal(): Unit =
    for (sub <- submachines if !sub.dataasmtype.isFinal)
      throw Typeerror(xformat("Submachine ~A of ~A is not final.", sub.name, asmname))

  /** The crash specifications of the submachines fit that of the ASM. */
  def checkSynchronized(): Unit =
    // the synchronized predicate of the ASM is the conjunction of those of its submachines, so
    // each of them speaks about the state of its own submachine only
    for (sub <- submachines) {
      val others = sub.crash.syncedpred.free.filter(_.flexiblep).filterNot(sub.globalFullState.contains)
      if (others.nonEmpty)
        throw Typeerror(xformat("The synchronized predicate of submachine ~A of ~A uses the variables ~{~A~^, ~} outside its state.",
          sub.name, asmname, others))
    }

  /** Submachines with a thread id use the thread id of the ASM. */
  def checkThreadIds(): Unit =
    for (sub <- submachines; subtid <- sub.threadid if !threadid.contains(subtid))
      throw Typeerror(xformat("The thread id ~A of submachine ~A is not the thread id of ~A.", subtid, sub.name, asmname))

  /** The interface procedures of the submachines. */
  def getInterfaceProcPls: List[Proc] = submachines.flatMap(_.machine.interface)

  /** The states of the submachines (with their own submachines), without the thread id. */
  def getCombinedStateWithoutTid: List[Xov] = submachines.flatMap(_.globalFullStateWithoutTid).distinct

  /** The ghost states of the submachines. */
  def getCombinedGhostState: List[Xov] = submachines.flatMap(_.ghoststate).distinct

  /** The operation declarations of the submachines. */
  def asmdecls: List[Opdeclaration0] = submachines.flatMap(_.decllist.filterType[Opdeclaration0])

  /** The declarations of the used specifications that are no data ASMs. */
  def specdecls: List[Anydeclaration] = specloclist.map(_.spec).filterNot(_.isInstanceOf[DataASMSpec7]).flatMap(_.specdecls)
}

object Submachines {

  /**
   * The machines that specifications using speclist can use as submachines: the data ASMs of
   * speclist and the machines each of them sees, each name once (the first one found).
   */
  def getSubmachines(speclist: List[Spec]): List[Machine] =
    speclist.flatMap(spec => Machine.spec2machine(spec).toList ::: spec.availablesubmachines).distinctBy(_.name)
}
