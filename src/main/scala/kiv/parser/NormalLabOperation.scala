/*
 * A singleton label operation type whose conversion to an automaton operation type returns itself
 * unchanged.
 */
package kiv.parser

import kiv.prog.LabOperationType

case object NormalLabOperation extends LabOperationType with PreLabOperationType {
  def toAutomatonOperationType: LabOperationType = this
}
