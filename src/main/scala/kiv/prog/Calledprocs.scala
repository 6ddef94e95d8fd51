package kiv.prog

import scala.collection.mutable.ListBuffer

/**
 * The state of one walk over a program that collects called procedures (CalledprocsProg).
 * reset/resetcalls start a walk; the results keep the order in which the calls were found.
 */
object Calledprocs {
  private val procs = ListBuffer[Proc]()
  private val procsyms = ListBuffer[Symbol]()
  private val calls = ListBuffer[Call]()

  def reset(): Unit = { procs.clear(); procsyms.clear() }
  def resetcalls(): Unit = calls.clear()

  /** Each procedure is collected once. */
  def addproc(proc: Proc): Unit = if (!procs.exists(_ eq proc)) procs += proc
  def addprocsym(sym: Symbol): Unit = if (!procsyms.contains(sym)) procsyms += sym
  /** Every call is collected, also repeated calls of the same procedure. */
  def addcall(call: Call): Unit = calls += call

  def getcalled: (List[Proc], List[Symbol]) = (procs.toList, procsyms.toList)
  def getcalls: List[Call] = calls.toList
}
