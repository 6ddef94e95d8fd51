package kiv.parser

import kiv.prog.LabOperationType

object AuxiliaryLabOperation extends LabOperationType with PreLabOperationType {
  def toAutomatonOperationType: LabOperationType = this
}
