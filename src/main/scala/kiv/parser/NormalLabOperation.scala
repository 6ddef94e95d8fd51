package kiv.parser

import kiv.prog.LabOperationType

object NormalLabOperation extends LabOperationType with PreLabOperationType {
  def toAutomatonOperationType: LabOperationType = this
}
