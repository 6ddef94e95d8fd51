/*
 * Kind of automaton operation written "atomic"; its automaton type is itself.
 */
package kiv.parser

import kiv.prog.LabOperationType

case object AtomicLabOperation extends LabOperationType with PreLabOperationType {
  def toAutomatonOperationType: LabOperationType = this
}
