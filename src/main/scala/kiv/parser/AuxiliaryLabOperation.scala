/*
 * Kind of automaton operation written "auxiliary"; its automaton type is itself.
 */
package kiv.parser

import kiv.prog.LabOperationType

case object AuxiliaryLabOperation extends LabOperationType with PreLabOperationType {
  def toAutomatonOperationType: LabOperationType = this
}
