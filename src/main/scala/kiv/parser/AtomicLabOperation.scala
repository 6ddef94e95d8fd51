package kiv.parser

import kiv.prog.LabOperationType

object AtomicLabOperation extends LabOperationType with PreLabOperationType {
  def toAutomatonOperationType: LabOperationType = this
}
