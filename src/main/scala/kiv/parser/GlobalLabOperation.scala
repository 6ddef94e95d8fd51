/*
 * Kind of automaton operation written "global": converts to itself and reports isGlobal true.
 */
package kiv.parser

import kiv.prog.LabOperationType

case object GlobalLabOperation extends LabOperationType with PreLabOperationType {
  def toAutomatonOperationType: LabOperationType = this
  override def isGlobal: Boolean = true
}
