package kiv.parser

import kiv.prog.LabOperationType

/**
 * The kind of a labelled operation as written in an automaton specification: normal, auxiliary,
 * atomic or global. The four kinds are the operation types themselves.
 */
trait PreLabOperationType {
  def isGlobal: Boolean = false
  def toAutomatonOperationType: LabOperationType
}
