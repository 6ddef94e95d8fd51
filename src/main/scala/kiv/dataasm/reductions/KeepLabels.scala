package kiv.dataasm.reductions

import kiv.spec.DataASMReductionOption

/** The reduced declarations keep their labels, with the assertions of the kinds ail. */
case class KeepLabels(ail: List[KeptAssertionKind]) extends DataASMReductionOption {
  override def keeplabelp: Boolean = true
}
